package com.evraren.internal.friends.NumFilter;

/**
 * Base filter for countries without rules of their own: cleans a contact's number to its digits
 * (country code kept, no "+") and returns null when it is no phone number. The country filters
 * apply their rules to this result.
 */
public class PhoneNumberFilter {

    /**
     * For example, "+82 (10) 1234-5678" gives "821012345678". Null, letters, other symbols, or
     * nothing but separators give null.
     */
    public String getValidPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        // separators and the leading "+" of an international number are dropped
        String digits = phoneNumber.replaceAll("[\\s\\-().+/]", "");
        if (digits.isEmpty() || !digits.matches("[0-9]+")) {
            return null;
        }
        return digits;
    }
}
