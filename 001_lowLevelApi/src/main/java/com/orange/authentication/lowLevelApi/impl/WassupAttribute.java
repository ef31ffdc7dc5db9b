/*
 * Response attribute names the parser recognises after lowercasing each received name.
 */
package com.orange.authentication.lowLevelApi.impl;

enum WassupAttribute {
	ufn,uln,uit,uid,uip,ulo,msisdn,dsn,mco,lang,cooses,uidpm,ucs,spr,usc,
	wct,wvd,uem,userGivenLogin,wrt,aol,tag
}
