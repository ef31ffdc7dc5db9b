package com.orange.authentication.simcard;

parcelable ServiceAkaAuthenticationResult;
