package com.evraren.internal.friends.NumFilter;

public class PhoneNumberFilterJP extends PhoneNumberFilter {

	/**
     * 1) 국가번호 81 로 시작하면 0 으로 바꿈
     * 2) 11자리가 아니거나 070, 080, 090 으로 시작하지 않는다면 NULL 반환
     * @param phoneNumber
     * @return String
     */
    @Override
    public String getValidPhoneNumber(String phoneNumber) {
    	// The base filter's result must be non-null and non-empty before the country rules are
    	// applied.
    	String super_result = super.getValidPhoneNumber(phoneNumber);
    	if (super_result == null || super_result.length() < 1)
            return null;
    	
        String result = super_result;
        
        //check country code
        if (result.startsWith("81"))
            result = "0" + result.substring(2);

        // Eleven digits after rewriting, for example 819012345678 becomes 09012345678.
        if (result.length() != 11)
            return null;

        // Only the first three digits are checked, so 070, 080 and 090 pass and any other prefix
        // returns null.
        String num = result.substring(0,3);

        if (num.equals("070") || num.equals("080") || num.equals("090"))
            return result;
        else
            return null;
    }
	
}
