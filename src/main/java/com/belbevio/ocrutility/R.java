package com.belbevio.ocrutility;

public final class R {
    private R() {}
    public static final class color {
        public static int accent=0x7f050019;
        public static int accent_dark=0x7f05001a;
        public static int background=0x7f05001f;
        public static int black=0x7f050024;
        public static int button_primary=0x7f05002d;
        public static int button_secondary=0x7f05002e;
        public static int card_background=0x7f050031;
        public static int card_stroke=0x7f050032;
        public static int error=0x7f05006c;
        public static int primary=0x7f050304;
        public static int primary_dark=0x7f050305;
        public static int primary_light=0x7f050308;
        public static int purple_200=0x7f05030f;
        public static int purple_500=0x7f050310;
        public static int purple_700=0x7f050311;
        public static int surface=0x7f050318;
        public static int teal_200=0x7f05031f;
        public static int teal_700=0x7f050320;
        public static int text_on_primary=0x7f050321;
        public static int text_primary=0x7f050322;
        public static int text_secondary=0x7f050323;
        public static int white=0x7f050326;
        private color() {}
    }
    public static final class drawable {
        public static int focus_indicator=0x7f07009a;
        public static int ic_database=0x7f0700a9;
        public static int ic_delete=0x7f0700aa;
        public static int ic_flash_off=0x7f0700ab;
        public static int ic_flash_on=0x7f0700ac;
        public static int ic_import_csv=0x7f0700ad;
        public static int ic_import_excel=0x7f0700ae;
        public static int ic_launcher_background=0x7f0700b0;
        public static int ic_launcher_foreground=0x7f0700b1;
        public static int ic_settings=0x7f0700ba;
        public static int ic_update=0x7f0700bb;
        public static int rounded_background=0x7f070106;
        public static int scanner_overlay=0x7f070107;
        private drawable() {}
    }
    public static final class id {
        public static int action_check_updates=0x7f08003b;
        public static int action_import_excel=0x7f080040;
        public static int action_settings=0x7f080046;
        public static int bovineContainer=0x7f08006b;
        public static int bovineIdText=0x7f08006c;
        public static int bovineTagRadio=0x7f08006d;
        public static int buttonContainer=0x7f08006e;
        public static int cameraLayout=0x7f080072;
        public static int captureButton=0x7f080074;
        public static int capturedImageView=0x7f080075;
        public static int cin_radio_button=0x7f080082;
        public static int cin_value_text=0x7f080083;
        public static int clearHistoryButton=0x7f080085;
        public static int closeHistoryButton=0x7f08008a;
        public static int confirmButton=0x7f08008e;
        public static int continueManualButton=0x7f080095;
        public static int correctedTagText=0x7f080098;
        public static int dataContainer=0x7f0800a1;
        public static int demoModeIndicator=0x7f0800a8;
        public static int dialog_message=0x7f0800b0;
        public static int dialog_title=0x7f0800b1;
        public static int disable_notifications_checkbox=0x7f0800b8;
        public static int documentNumberText=0x7f0800ba;
        public static int documentTypeButtonContainer=0x7f0800bb;
        public static int documentTypeGroup=0x7f0800bc;
        public static int documentTypeSelectionLayout=0x7f0800bd;
        public static int emptyHistoryText=0x7f0800d0;
        public static int failureDesc=0x7f0800da;
        public static int failureImageView=0x7f0800db;
        public static int failureTitle=0x7f0800dc;
        public static int firstNameText=0x7f0800e1;
        public static int flashToggleButton=0x7f0800e8;
        public static int historyButton=0x7f0800fa;
        public static int historyLayout=0x7f0800fb;
        public static int historyRecyclerView=0x7f0800fc;
        public static int historyScreenLayout=0x7f0800fd;
        public static int historyTitle=0x7f0800fe;
        public static int history_after_text=0x7f0800ff;
        public static int history_before_text=0x7f080100;
        public static int history_timestamp=0x7f080101;
        public static int idCardContainer=0x7f08010b;
        public static int idCardRadio=0x7f08010c;
        public static int imageContainer=0x7f080111;
        public static int instructionText=0x7f080116;
        public static int lastNameText=0x7f08011e;
        public static int originalTagText=0x7f08018a;
        public static int overlay=0x7f08018d;
        public static int personContainer=0x7f08019a;
        public static int previewImageView=0x7f0801a2;
        public static int previewText=0x7f0801a3;
        public static int previewTitle=0x7f0801a4;
        public static int processButton=0x7f0801a5;
        public static int recaptureButton=0x7f0801aa;
        public static int resultsLayout=0x7f0801ae;
        public static int retryButton=0x7f0801af;
        public static int retryOcrButton=0x7f0801b0;
        public static int searchInput=0x7f0801c3;
        public static int searchInputLayout=0x7f0801c4;
        public static int selection_radio_group=0x7f0801d3;
        public static int settingsButton=0x7f0801d5;
        public static int settings_container=0x7f0801d6;
        public static int tag_radio_button=0x7f080207;
        public static int tag_value_text=0x7f08020d;
        public static int textPreviewLayout=0x7f080212;
        public static int titleText=0x7f080223;
        public static int viewFinder=0x7f08023b;
        private id() {}
    }
    public static final class layout {
        public static int activity_main=0x7f0b001c;
        public static int activity_settings=0x7f0b001d;
        public static int camera_preview_layout=0x7f0b001e;
        public static int dialog_bovine_preview=0x7f0b002f;
        public static int dialog_tag_cin_selection=0x7f0b0030;
        public static int dialog_update_available=0x7f0b0031;
        public static int document_type_selection_layout=0x7f0b0032;
        public static int history_item_layout=0x7f0b0034;
        public static int history_layout=0x7f0b0035;
        public static int results_layout=0x7f0b0082;
        public static int text_preview_layout=0x7f0b0087;
        private layout() {}
    }
    public static final class menu {
        public static int main_menu=0x7f0d0000;
        private menu() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0e0000;
        private mipmap() {}
    }
    public static final class string {
        public static int after_label=0x7f10001b;
        public static int all_fields_are_required=0x7f10001c;
        public static int app_name=0x7f10001e;
        public static int app_settings=0x7f10001f;
        public static int before_label=0x7f100021;
        public static int bovine_id_cannot_be_empty=0x7f100028;
        public static int bovine_id_detected=0x7f100029;
        public static int bovine_id_number=0x7f10002a;
        public static int bovine_tag=0x7f10002b;
        public static int bovine_thumbnail=0x7f10002c;
        public static int cancel=0x7f100034;
        public static int cannot_compress_bitmap=0x7f100035;
        public static int cannot_process_bitmap=0x7f100036;
        public static int captured_text=0x7f100037;
        public static int check=0x7f10003b;
        public static int check_updates=0x7f10003c;
        public static int check_updates_message=0x7f10003d;
        public static int clear_database=0x7f10003e;
        public static int clear_database_confirm=0x7f10003f;
        public static int clear_database_summary=0x7f100040;
        public static int clear_history=0x7f100041;
        public static int clear_history_message=0x7f100042;
        public static int clear_history_title=0x7f100043;
        public static int close=0x7f100045;
        public static int confirm=0x7f100058;
        public static int confirm_information=0x7f100059;
        public static int continue_button=0x7f10005a;
        public static int continue_demo=0x7f10005b;
        public static int corrected_tag=0x7f10005d;
        public static int csv_import_error=0x7f10005e;
        public static int csv_import_success=0x7f10005f;
        public static int database_cleared=0x7f100060;
        public static int database_info=0x7f100061;
        public static int delete=0x7f100062;
        public static int demo_mode=0x7f100063;
        public static int disable_update_notifications=0x7f100064;
        public static int disable_update_notifications_summary=0x7f100065;
        public static int disable_update_notifications_title=0x7f100066;
        public static int document_number=0x7f100067;
        public static int download=0x7f100068;
        public static int download_error=0x7f100069;
        public static int download_started=0x7f10006a;
        public static int download_url_missing=0x7f10006b;
        public static int empty_history=0x7f10006c;
        public static int error_capturing_photo=0x7f10006e;
        public static int error_compressing_image=0x7f10006f;
        public static int error_processing_captured_image=0x7f100071;
        public static int error_processing_image=0x7f100072;
        public static int error_rotating_image=0x7f100073;
        public static int excel_import_error=0x7f100074;
        public static int excel_import_success=0x7f100075;
        public static int failed_to_capture_image=0x7f10007a;
        public static int failed_to_get_bitmap=0x7f10007b;
        public static int failed_to_process_captured_image=0x7f10007c;
        public static int failed_to_process_image=0x7f10007d;
        public static int failed_to_process_photo=0x7f10007e;
        public static int first_name=0x7f10007f;
        public static int flash_disabled=0x7f100080;
        public static int flash_enabled=0x7f100081;
        public static int flash_toggle=0x7f100082;
        public static int history_cleared=0x7f100084;
        public static int id_card=0x7f100086;
        public static int id_card_information_detected=0x7f100087;
        public static int import_csv=0x7f100088;
        public static int import_csv_file=0x7f100089;
        public static int import_csv_file_summary=0x7f10008a;
        public static int import_excel=0x7f10008b;
        public static int import_excel_file=0x7f10008c;
        public static int invalid_crop_dimensions=0x7f10008d;
        public static int last_import=0x7f10008f;
        public static int last_name=0x7f100090;
        public static int later=0x7f100091;
        public static int loading_database_info=0x7f100092;
        public static int manual_update_check=0x7f1000a3;
        public static int mapping_found=0x7f1000a4;
        public static int max_ocr_attempts=0x7f1000bb;
        public static int max_ocr_attempts_summary=0x7f1000bc;
        public static int no_history=0x7f1000fb;
        public static int no_mappings=0x7f1000fc;
        public static int no_results_found=0x7f1000fd;
        public static int no_update_available=0x7f1000fe;
        public static int no_update_message=0x7f1000ff;
        public static int ocr_failed=0x7f100101;
        public static int ocr_failed_desc=0x7f100102;
        public static int ocr_settings=0x7f100103;
        public static int original_tag=0x7f100104;
        public static int please_select_document_type=0x7f10010a;
        public static int point_camera_at_id_card=0x7f10010b;
        public static int process=0x7f10010d;
        public static int recapture=0x7f10010e;
        public static int scan_history=0x7f10010f;
        public static int search_tags=0x7f100111;
        public static int belbevio_app_required_message=0x7f100117;
        public static int belbevio_app_required_title=0x7f100118;
        public static int tag_cin_database=0x7f10011b;
        public static int tag_cin_selection_message=0x7f10011c;
        public static int tag_cin_selection_title=0x7f10011d;
        public static int try_again=0x7f10011e;
        public static int understood=0x7f10011f;
        public static int update_available=0x7f100120;
        public static int update_available_message=0x7f100121;
        public static int update_check_error=0x7f100122;
        public static int update_check_error_message=0x7f100123;
        public static int use_cin=0x7f100124;
        public static int use_tag_id=0x7f100125;
        private string() {}
    }
    public static final class style {
        public static int TextAppearance_App_Body=0x7f1101b3;
        public static int TextAppearance_App_Heading=0x7f1101b4;
        public static int TextAppearance_App_Label=0x7f1101b5;
        public static int TextAppearance_App_Subheading=0x7f1101b6;
        public static int Theme_OCRUtility=0x7f110298;
        public static int Widget_App_Button_Primary=0x7f11030b;
        public static int Widget_App_Button_Secondary=0x7f11030c;
        public static int Widget_App_TextInputLayout=0x7f11030d;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules=0x7f130000;
        public static int data_extraction_rules=0x7f130001;
        public static int settings=0x7f130002;
        private xml() {}
    }
}
