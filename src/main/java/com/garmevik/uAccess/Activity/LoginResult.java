/*
 * Outcome of one login attempt; only LoginSuccessful counts as success.
 */
package com.garmevik.uAccess.Activity;

public enum LoginResult {
   LoginSuccessful,
   LoginFailed,
   UnknownHost,
   GeneralError;
     
   public boolean isSuccessful(){
      return this == LoginSuccessful;
   }
}
