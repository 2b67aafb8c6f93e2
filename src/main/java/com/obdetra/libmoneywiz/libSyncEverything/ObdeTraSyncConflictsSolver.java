/*
 * Overrides the two conflicts where the commit command creates an object and the update creates or
 * updates it, discarding the commit command instead of the update command as the base class does.
 */
package com.obdetra.libmoneywiz.libSyncEverything;

public class ObdeTraSyncConflictsSolver extends SyncCommitConflictsSolver {
	@Override
	public int solveConflictCommitCreate_updateCreate(SyncCommandDTO  commitCommand, SyncCommandDTO  updateCommand) {
		return SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted;
	}
	
	@Override
	public int solveConflictCommitCreate_updateUpdate(SyncCommandDTO commitCommand, SyncCommandDTO updateCommand) {		
		return SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted;
	}

}
