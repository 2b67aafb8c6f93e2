/*
 * Decides how to resolve a clash between a command to be committed and an incoming update command
 * for the same object. The caller fills commitCommands and updateCommands, then calls
 * prepearToSolveConflicts, which gathers into deletedGIDs every GID deleted by either list;
 * solveConflictCommitUpdate_updateUpdate depends on that list. Each solve method is named for the
 * commit kind and the update kind, returns a bitmask of SyncConflictMergeResultFlags, and may
 * rewrite either command's data in place. Subclasses can override single cases.
 */
package com.obdetra.libmoneywiz.libSyncEverything;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncCommitConflictsSolver {

	public ArrayList<SyncCommandDTO> commitCommands =  new ArrayList<SyncCommandDTO>();

	public ArrayList<SyncCommandDTO> updateCommands =  new ArrayList<SyncCommandDTO>();

	/**
	 * The values are distinct bits, so results combine with |: changing both commands gives
	 * 0x01|0x04 = 0x05, and deleting both gives 0x02|0x08 = 0x0A.
	 */
	public static class SyncConflictMergeResultFlags {
		public final static int SyncConflictMergeResultCommandsUnchanged = 0x00;
		public final static int SyncConflictMergeResultCommitCommandChanged = 0x01;
		public final static int SyncConflictMergeResultCommitCommandDeleted = 0x02;
		public final static int SyncConflictMergeResultUpdateCommandChanged = 0x04;
		public final static int SyncConflictMergeResultUpdateCommandDeleted = 0x08;
	}
	
	/**
	 * May hold the same GID twice when both lists delete it.
	 */
	private ArrayList<String> deletedGIDs = new ArrayList<String>();
	
	public void prepearToSolveConflicts() {
		deletedGIDs = new ArrayList<String>();
		for (SyncCommandDTO  cmd:commitCommands) {
			if (cmd.commandId == Sync.SyncCommandEnum.SyncCommandDelete) {
				deletedGIDs.add(cmd.objectGID);
			}
		}
		for (SyncCommandDTO  cmd:updateCommands) {
			if (cmd.commandId == Sync.SyncCommandEnum.SyncCommandDelete) {
				deletedGIDs.add(cmd.objectGID);
			}
		}
	}
	
	/**
	 * By default, the commit is dropped only when the update deletes the object (with both dropped
	 * when both delete). Every other case drops the update unless a merge below changes both
	 * commands.
	 */
	public int solveConflictCommitCreate_updateCreate(SyncCommandDTO  commitCommand, SyncCommandDTO  updateCommand) {
		return SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted;
	}
	
	public int solveConflictCommitCreate_updateUpdate(SyncCommandDTO  commitCommand, SyncCommandDTO  updateCommand) {
		return SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted;
	}
	
	public int solveConflictCommitCreate_updateDelete(SyncCommandDTO  commitCommand, SyncCommandDTO  updateCommand) {
		return SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted;
	}
	
	public int solveConflictCommitUpdate_updateCreate(SyncCommandDTO  commitCommand, SyncCommandDTO  updateCommand) {
		int mergeResult = SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted;
		
		// Only a Diff commit is merged: the commit's diff XML and the update's XML go to
		// XMLReader.applyDiffXML, the result becomes Full data, and both commands carry it. A Full
		// commit wins, and the update is dropped.
		if (commitCommand.objectDataType == Sync.SyncCommandDataTypeEnum.SyncCommandDataTypeDiff) {
			commitCommand.objectDataType = Sync.SyncCommandDataTypeEnum.SyncCommandDataTypeFull;
			commitCommand.objectDataXML = XMLReader.applyDiffXML(commitCommand.objectDataXML, updateCommand.objectDataXML);
			
			updateCommand.objectDataXML = commitCommand.objectDataXML;
			mergeResult = SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandChanged|SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandChanged;
		}
		
		return mergeResult;
	}
	
	public int solveConflictCommitUpdate_updateUpdate(SyncCommandDTO  commitCommand, SyncCommandDTO  updateCommand) {
		int mergeResult = SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted;

		if (commitCommand.objectDataType == Sync.SyncCommandDataTypeEnum.SyncCommandDataTypeDiff) {
			commitCommand.objectDataType = Sync.SyncCommandDataTypeEnum.SyncCommandDataTypeFull;
			// Same merge as for an incoming create, but it also passes the objectGID attribute
			// name and the deleted GIDs to XMLReader.applyDiffXML.
			commitCommand.objectDataXML = XMLReader.applyDiffXML(commitCommand.objectDataXML, updateCommand.objectDataXML, "objectGID", deletedGIDs);
			
			updateCommand.objectDataXML = commitCommand.objectDataXML;
			mergeResult = SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandChanged|SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandChanged;
		}
		else if (deletedGIDs.size() > 0) {

			// Strip nodes that refer to deleted objects from the full data
			for (String deletedGID:deletedGIDs) {
				
				// This is a plain substring test, so a GID anywhere in the text, not only in an
				// objectGID attribute, triggers the rewrite. Each match reparses the XML and
				// removes nodes for the whole deletedGIDs list.
				if (commitCommand.objectDataXML.indexOf(deletedGID) != -1) {
					commitCommand.objectDataType = Sync.SyncCommandDataTypeEnum.SyncCommandDataTypeFull;
					
					StringBuilder error = new StringBuilder();
					HashMap<String, Object> xmlDict = XMLReader.dictionaryForXMLString(commitCommand.objectDataXML, error);
					commitCommand.objectDataXML = XMLReader.stringForXMLDictionary(XMLReader.removeNodesFromDict(xmlDict, "objectGID", deletedGIDs, true));
					updateCommand.objectDataXML = commitCommand.objectDataXML;
					mergeResult = SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandChanged|SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandChanged;
				}
			}
		}				
		
		// Without a Diff commit or a deleted GID in the text, the update is dropped and the commit
		// is left unchanged.
		return mergeResult;
	}	
	
	public int solveConflictCommitUpdate_updateDelete(SyncCommandDTO  commitCommand, SyncCommandDTO  updateCommand) {
		return SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted;
	}
	
	public int solveConflictCommitDelete_updateCreate(SyncCommandDTO  commitCommand, SyncCommandDTO  updateCommand) {
		return SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted;
	}
	
	public int solveConflictCommitDelete_updateUpdate(SyncCommandDTO  commitCommand, SyncCommandDTO  updateCommand) {
		return SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted;
	}
	
	public int solveConflictCommitDelete_updateDelete(SyncCommandDTO  commitCommand, SyncCommandDTO  updateCommand) {
		return SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted|SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted;
	}
	
	
}
