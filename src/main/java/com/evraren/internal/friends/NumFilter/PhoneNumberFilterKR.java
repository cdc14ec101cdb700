package com.evraren.internal.friends.NumFilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberFilterKR extends PhoneNumberFilter{

	/**
     * 1) 010, 011, 016, 017, 018, 019 로 시작하지 않는다면 NULL 반환
     * 2) 뒷자리가 0 또는 1로 시작하거나 모두 같은 문자로 이루어져 있다면 NULL 반환
     * @param phoneNumber
     * @return String
     */
    @Override
    public String getValidPhoneNumber(String phoneNumber) {
    	// The base filter's result must be non-null and non-empty before the Korean rules run.
    	String super_result = super.getValidPhoneNumber(phoneNumber);
    	if (super_result == null || super_result.length() < 1)
            return null;
    	
        String result = super_result;
        
        //check country code
        if (result.startsWith("82"))
            result = "0" + result.substring(2);
        
        // Anything shorter than 10 digits after the 82 to 0 rewrite cannot match any accepted
        // layout.
        if (result.length() < 10)
            return null;

        String num_front = result.substring(0,3);
        String num_back = result.substring(3);

        // 앞 3자리가 틀리다면 NULL 리턴 
        if (num_front.equals("010")) {
            // 010 numbers need exactly 8 trailing digits, for 11 in total.
            if (num_back.length() != 8)
                return null;
        }
        else if (num_front.equals("011") ||
                num_front.equals("016") ||
                num_front.equals("017") ||
                num_front.equals("018") ||
                num_front.equals("019")) {
            // The older prefixes allow 7 or 8 trailing digits, for example 0111234567.
            if (num_back.length() < 7 || 8 < num_back.length())
                return null;
        }
        else {
            return null;
        }
        
        // 뒷자리가 0 또는 1로 시작하거나 모두 같은 문자라면 NULL 리턴 
        Character start_char = num_back.charAt(0);
        if (start_char != '0' && start_char != '1'){
        	// The pattern is one digit character and has no regex meaning; counting its matches
        	// equal to the length means every character is that digit.
        	String regex = start_char.toString();
        	Pattern pattern = Pattern.compile(regex); 
        	Matcher matcher = pattern.matcher(num_back);
        	int count = 0;
        	while (matcher.find()) count++;
        	if (count == num_back.length()) return null;
        }
        else return null;
        
        return result;
    }
	
	
}
