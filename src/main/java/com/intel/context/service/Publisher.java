/*
 * The registration entry point: a source registers with its token and a SourceAccess that the CAC
 * then drives.
 */
package com.intel.context.service;

import android.os.IInterface;

/**
 * The CAC's publisher interface, where context sources register.
 */
public interface Publisher extends IInterface {
  void RegisterContextSource(String token, SourceAccess access) throws CFException;
}
