package com.orange.authentication.simcard;

import com.orange.authentication.simcard.ServiceAkaAuthenticationResult;
import com.orange.authentication.simcard.ServiceGsmAuthenticationResult;
import com.orange.authentication.simcard.ServiceSimCardType;

/**
 * The phone's SIM authentication service.
 */
interface ISimCardAuthenticationService {
	ServiceAkaAuthenticationResult akaAuthentication(in byte[] rand, in byte[] autn);
	ServiceSimCardType getSimCardType();
	ServiceGsmAuthenticationResult gsmAuthentication(in byte[] rand);
}
