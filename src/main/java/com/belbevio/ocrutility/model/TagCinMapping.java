package com.belbevio.ocrutility.model;

import java.util.Date;

/**
 * One imported row of the tag/CIN table: a bovine tag ID and the CIN (ID card number) of its
 * owner, with the owner's names.
 */
public class TagCinMapping {
    private final String tagId;
    private final String cin;
    private final String firstName;
    private final String lastName;
    private final Date importDate;

    public TagCinMapping(String tagId, String cin, String firstName, String lastName) {
        this(tagId, cin, firstName, lastName, new Date());
    }

    public TagCinMapping(String tagId, String cin, String firstName, String lastName, Date importDate) {
        // The tag ID is kept in the form TagCinMappingManager.findMappingForTagId looks up:
        // trimmed and upper case.
        this.tagId = tagId != null ? tagId.trim().toUpperCase() : "";
        // Null parts become empty strings, so no getter returns null and isValid can call isEmpty
        // directly.
        this.cin = cin != null ? cin : "";
        this.firstName = firstName != null ? firstName : "";
        this.lastName = lastName != null ? lastName : "";
        // A null import date falls back to the time of construction.
        this.importDate = importDate != null ? importDate : new Date();
    }

    public String getTagId() { return tagId; }
    public String getCin() { return cin; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public Date getImportDate() { return importDate; }

    /**
     * The names may be empty. The tag is tested after trimming, and the CIN as it was given.
     */
    public boolean isValid() {
        return !tagId.isEmpty() && !cin.isEmpty();
    }

    /**
     * The owner's ID card data, as the tag/CIN selection dialog hands it on.
     */
    public MRZData toMRZData() {
        // The argument order is last name, first name, document number, so the CIN goes in as the
        // document number.
        return new MRZData(lastName, firstName, cin);
    }
}
