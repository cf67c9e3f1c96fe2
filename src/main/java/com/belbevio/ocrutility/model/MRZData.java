package com.belbevio.ocrutility.model;

/**
 * What a scan yields: the names and document number of an ID card, or the ID of a bovine tag.
 */
public class MRZData {
    private final String lastName;
    private final String firstName;
    private final String documentNumber;
    private final String bovineId;

    /** ID card data. */
    public MRZData(String lastName, String firstName, String documentNumber) {
        this.lastName = lastName;
        this.firstName = firstName;
        this.documentNumber = documentNumber;
        // The ID card form always leaves bovineId null, and toString relies on that to tell the
        // two forms apart.
        this.bovineId = null;
    }

    /** A bovine tag. */
    public MRZData(String bovineId) {
        this.lastName = null;
        this.firstName = null;
        this.documentNumber = null;
        this.bovineId = bovineId;
    }

    public String getLastName() { return lastName; }
    public String getFirstName() { return firstName; }
    public String getDocumentNumber() { return documentNumber; }
    public String getBovineId() { return bovineId; }

    @Override
    public String toString() {
        // A non-null bovineId selects the tag form.
        if (bovineId != null) {
            return "MRZData{bovineId='" + bovineId + "'}";
        }
        // A tag built with a null ID also ends up here and prints three nulls.
        return "MRZData{lastName='" + lastName + "', firstName='" + firstName
                + "', documentNumber='" + documentNumber + "'}";
    }
}
