/*
 * Turns a binder into the remote SIM authentication service interface and converts each remote
 * call's result object into a return value or an exception. Each operation calls the service,
 * reads the error code carried by the result, throws the exception mapped to that code, and
 * otherwise returns the result itself. The service reference is set once in the constructor and is
 * checked for null on every call; isServiceReady reports whether it is present.
 */
package com.orange.authentication.simcard;

import android.os.IBinder;
import android.os.RemoteException;

public class SimCardAuthenticationManagerImpl implements SimCardAuthenticationManager{
	
	private static final String PERM_DENIED_EX_MSG = "Requires com.orange.permission.SIMCARD_AUTHENTICATION permission";
	private static final String SERV_NOT_AVAIL_MSG = "Service not available";
	
	private ISimCardAuthenticationService mSimService;

	public SimCardAuthenticationManagerImpl(IBinder binder){
		// Generated AIDL asInterface returns null for a null binder, which leaves mSimService null
		// so every call reports the service as unavailable.
		mSimService = ISimCardAuthenticationService.Stub.asInterface(binder);
	}
	
	/**
	 * Perform AKA authentication on the SIM card
	 * @see com.orange.authentication.simcard.SimCardAuthenticationManager#akaAuthentication(byte[], byte[])
	 */
	@Override
	public AkaAuthenticationResult akaAuthentication(byte[] rand, byte[] autn)
			throws NullPointerException,
			IllegalArgumentException, SimNotReadyException,
			NoSuchAuthenticationException, UserAuthenticationRejectException,
			SynchronisationFailureException, ServiceFailureException {
		
		ServiceAkaAuthenticationResult serviceResult = null;
		
		if(mSimService != null){
			try {
				serviceResult = mSimService.akaAuthentication(rand, autn);
			} catch (RemoteException e) {
				throw new ServiceFailureException(e.toString());
			}
		} else {
			throw new ServiceFailureException(SERV_NOT_AVAIL_MSG);
		}
		
		// Each listed code maps to one exception; OK, a null error or any unlisted code falls
		// through and the result object is returned as is.
		if(serviceResult != null && serviceResult.getError() != null) {
			switch(serviceResult.getError()){
			case NULL_POINTER_EX:
				throw new NullPointerException(serviceResult.getErrorMessage());
			case ILLEGAL_ARG_EX:
				throw new IllegalArgumentException(serviceResult.getErrorMessage());
			case SIM_NOT_READY_EX:
				throw new SimNotReadyException();
			case NO_SUCH_AUTH_EX:
				throw new NoSuchAuthenticationException();
			case USER_AUTH_REJECT_EX:
				throw new UserAuthenticationRejectException();
			case SYNCH_FAILURE_EX:
				// The AUTS bytes from the result travel inside the exception so the caller can
				// resynchronise.
				throw new SynchronisationFailureException(serviceResult.getAuts());
			case PERM_DENIED:
				throw new SecurityException(PERM_DENIED_EX_MSG);
			case INTERNAL_ERR:	
				throw new ServiceFailureException(serviceResult.getErrorMessage());
			default:
				break;
			}
		}
		
		// Checked after the switch because the switch is skipped for a null result.
		if(serviceResult == null){
			throw new ServiceFailureException("akaAuthentication result is null");
		}
		
		return serviceResult;
	}

	/**
	 * Retrieve SIM card type 
	 * @see com.orange.authentication.simcard.SimCardAuthenticationManager#getSimCardType()
	 */
	@Override
	public SimCardType getSimCardType(){
		
		ServiceSimCardType serviceResult = null;
		
		if(mSimService != null){
			try{
				serviceResult = mSimService.getSimCardType();
			} catch (RemoteException e) {
				return SimCardType.ERROR;
			}
		} else {
			return SimCardType.ERROR;
		}
			
		if(serviceResult != null && serviceResult.getError() != null){
			switch(serviceResult.getError()){
			case PERM_DENIED:
				throw new SecurityException(PERM_DENIED_EX_MSG);
			case INTERNAL_ERR:
				return SimCardType.ERROR;
			default:
				break;
			}
		}
		
		if(serviceResult == null){
			return SimCardType.ERROR;
		}
		
		// Reached on OK or an unlisted code; the type can be null if the result carried none.
		return serviceResult.getSimCardType();
	}

	/**
	 * Perform GSM authentication on the SIM card
	 * @see com.orange.authentication.simcard.SimCardAuthenticationManager#gsmAuthentication(byte[])
	 */
	@Override
	public GsmAuthenticationResult gsmAuthentication(byte[] rand)
			throws NullPointerException,
			IllegalArgumentException, SecurityException,
			SimNotReadyException, UserAuthenticationRejectException,
			ServiceFailureException {
		
		ServiceGsmAuthenticationResult serviceResult = null;
		
		if(mSimService != null){
			try{
				serviceResult = mSimService.gsmAuthentication(rand);
			} catch (RemoteException e) {
				throw new ServiceFailureException(e.toString());
			}
		} else {
			throw new ServiceFailureException(SERV_NOT_AVAIL_MSG);
		}
		
		// Same mapping as akaAuthentication but without the no-such-authentication and
		// synchronisation-failure cases.
		if(serviceResult != null && serviceResult.getError() != null) {
			switch(serviceResult.getError()){
			case NULL_POINTER_EX:
				throw new NullPointerException(serviceResult.getErrorMessage());
			case ILLEGAL_ARG_EX:
				throw new IllegalArgumentException(serviceResult.getErrorMessage());
			case SIM_NOT_READY_EX:
				throw new SimNotReadyException();
			case PERM_DENIED:
				throw new SecurityException(PERM_DENIED_EX_MSG);
			case INTERNAL_ERR:	
				throw new ServiceFailureException(serviceResult.getErrorMessage());
			case USER_AUTH_REJECT_EX:
				throw new UserAuthenticationRejectException();
			default:
				break;
			}
		}
		
		if(serviceResult == null){
			throw new ServiceFailureException("gsmAuthentication result is null");
		}
		
		return serviceResult;
		
	}

	/**
	 * Only says the binder yielded an interface; it does not test that the remote process is still
	 * alive.
	 */
	public boolean isServiceReady() {
		return mSimService != null;
	}
	


}
