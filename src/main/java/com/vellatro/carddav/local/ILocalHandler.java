/*
 * Declares the local-side steps of a contacts sync: reading local state, inserting, removing or
 * replacing contacts from vCards, producing vCard data and writing back sync info and conflict
 * etags. Every method fills or consumes the maps it is given, with no return value.
 */
package com.vellatro.carddav.local;

import com.vellatro.sync.SyncImpl.LocalEntity;
import com.vellatro.sync.entities.VCardEntity;

import java.util.Map;

/**
 * Local-side steps of a contacts sync. updateLocalConflictInfo keys its map by raw contact id.
 */
public interface ILocalHandler {
	public void getInfo(Map<String,LocalEntity> localContact);
	public void newLocalEntities(Map<String,VCardEntity> newLocal);
	public void removeLocalEntities(Map<String,LocalEntity> removeLocal);
	public void updateLocalEntities(Map<String,VCardEntity> newContact,Map<String,LocalEntity> updateLocal);
	public void generateSyncEntities(Map<String,LocalEntity> syncLocal);
	public void complementEntities(Map<String,LocalEntity> syncLocal);
	public void updateLocalConflictInfo(Map<Integer,String> conflictLocal);
}
