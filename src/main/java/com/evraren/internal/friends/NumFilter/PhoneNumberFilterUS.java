/*
 * Checks a US number after the base filter: it rejects a leading 0, strips one leading 1 as the
 * country code and accepts only a ten-character remainder.
 */
package com.evraren.internal.friends.NumFilter;

public class PhoneNumberFilterUS extends PhoneNumberFilter {

    @Override
    public String getValidPhoneNumber(String phoneNumber) {
    	String super_result = super.getValidPhoneNumber(phoneNumber);
    	if (super_result == null || super_result.length() < 1)
            return null;
    	
    	String result = super_result;

        // 0으로 시작하면 NULL, 국가번호 1은 제거
        if (result.startsWith("0")) return null;
        // E.g. 12025550123 becomes 2025550123, while a ten-character number starting with 1 drops
        // to nine and is rejected.
        if (result.startsWith("1")) {
            result = result.substring(1);
        }

        if (result.length() != 10){
            return null;
        }

        return result;
    }
}
