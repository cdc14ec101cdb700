/*
 * Chooses one phone number filter from the user's country (kr, jp, us, or the base filter
 * otherwise) on the first call and keeps it in a static field for every later call.
 */
package com.evraren.internal.friends.NumFilter;

import com.evraren.internal.info.SelvasUserInfoClass;

public class PhoneNumberFilterManager {

	private static PhoneNumberFilter sPhoneNumberFilter;
	
	private PhoneNumberFilterManager() {
		
	}

	public static PhoneNumberFilter getPhoneNumberFilter() {
		
		// The country is read only once, so a later change of country does not swap the cached
		// filter; calls are not synchronised.
		if (sPhoneNumberFilter == null) {
			String strCountry = SelvasUserInfoClass.getInstance().getCountry();
			if("kr".equalsIgnoreCase(strCountry))
				sPhoneNumberFilter = new PhoneNumberFilterKR();
			else if ("jp".equalsIgnoreCase(strCountry))
				sPhoneNumberFilter = new PhoneNumberFilterJP();
			else if ("us".equalsIgnoreCase(strCountry))
				sPhoneNumberFilter = new PhoneNumberFilterUS();
			else
				sPhoneNumberFilter = new PhoneNumberFilter();
		}
		
		return sPhoneNumberFilter;
	}
	
}
