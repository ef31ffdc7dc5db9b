package com.orange.authentication.simcard;

parcelable ServiceGsmAuthenticationResult;
