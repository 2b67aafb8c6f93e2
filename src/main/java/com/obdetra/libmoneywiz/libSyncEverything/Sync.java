/*
 * Holds shared date formats and integer codes for sync server states, migration states, command
 * kinds and command data kinds.
 */
package com.obdetra.libmoneywiz.libSyncEverything;

public class Sync {
	
	/**
	 * Uses a 12-hour clock with an AM/PM marker, unlike SYNC_DATE_FORMAT, which uses a 24-hour
	 * clock and a time-zone offset.
	 */
	public static final String APN_DATE_FORMAT = "yyyy-MM-dd hh:mm:ss a";
	public static final String SYNC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";	
	
	public static class Sync2ServerUserStateEnum {
		public final static int Sync2ServerUserStateNormal = 0;
		public final static int Sync2ServerUserStateMigrationInProgress = 1;
		public final static int Sync2ServerUserStateUserNotExist = 2;
	}
	
	public static class SyncMigrationStateEnum {
		public final static int SyncMigrationStateUseSync1 = 0;
		public final static int SyncMigrationStateCompleted = 1;	
		public final static int SyncMigrationStateWaitSync12MigrationDecision = 2;
		public final static int SyncMigrationStateMigrationInPorgress = 3;
		public final static int SyncMigrationStateWaitOtherDeviceMigration = 4;
	}

	public static class SyncCommandEnum {
			public static final int SyncCommandCreate = 0;
			public static final int SyncCommandUpdate = 1;
			public static final int SyncCommandDelete = 2;
			/**
			 * Equals the number of command codes above, one past the highest code.
			 */
			public static final int SyncCommandsCount = 3;
	}
	
	public static class SyncCommandDataTypeEnum {
		public static final int SyncCommandDataTypeFull = 0;
		/**
		 * When commands clash, SyncCommitConflictsSolver merges a Diff command's XML into Full
		 * data.
		 */
		public static final int SyncCommandDataTypeDiff = 1;
		
		public final static int SyncCommandsDataTypeCount = 2;
	}
			
	
}
