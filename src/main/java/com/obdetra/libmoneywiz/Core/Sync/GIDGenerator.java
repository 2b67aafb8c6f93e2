/*
 * Produces each identifier as the string form of a fresh random (version 4) UUID.
 */
package com.obdetra.libmoneywiz.Core.Sync;

import java.util.UUID;

public class GIDGenerator {
	public GIDGenerator() {
		
	}
	
	public static String generateGID() {
		UUID uuid = UUID.randomUUID();
		String randomUUIDString = uuid.toString();
		
		return randomUUIDString;
	}
}
