package com.orange.authentication.simcard;

parcelable ServiceSimCardType;
