/*
 * In-memory cache of CacheEntry objects keyed by id for one ObjectType. When persistent is set,
 * each change is copied to the cache database. Stale entries are removed by mark and sweep in a
 * set order: clearDeclaredFlags resets the marks and the policy, markDeclared marks each id still
 * present, setRemovalPolicy chooses REMOVE_UNDECLARED, and removeUndeclared drops whatever was not
 * marked.
 */
package com.lanreto.birdiesync.synchronizer;

import app.sync.core.ObjectType;

import java.util.HashMap;
import java.util.Iterator;

public class SyncEntryMap {
   ObjectType objectType;
   boolean persistent;
   private HashMap entries = new HashMap();
   private RemovalPolicy policy;

   SyncEntryMap(ObjectType objectType, boolean persistent) {
      this.policy = RemovalPolicy.NONE;
      this.objectType = objectType;
      this.persistent = persistent;
   }

   synchronized void markDeclared(long objectId) {
      CacheEntry entry = this.getEntry(objectId);
      // The id must already be in the map.
      entry.flagged = true;
   }

   synchronized CacheEntry getEntry(long objectId) {
      return (CacheEntry)this.entries.get(objectId);
   }

   long size() {
      return this.entries.size();
   }

   /**
    * A non-persistent map keeps only what was put into it in memory.
    */
   void refreshAll() {
      if (this.persistent) {
         CacheEntry.openDatabase();
         CacheEntry.loadByType(this.objectType, this.entries);
      }
   }

   synchronized void removeEntry(long objectId) {
      CacheEntry entry = this.getEntry(objectId);
      if (entry != null) {
         HashMap entries = this.entries;
         entries.remove(objectId);
         if (this.persistent) {
            entry.delete();
         }
      }
   }

   synchronized void removeUndeclared() {
      // Any other policy makes this method do nothing, and the policy itself is not reset here.
      if (this.policy == RemovalPolicy.REMOVE_UNDECLARED) {
         Iterator<CacheEntry> it = this.entries.values().iterator();

         CacheEntry cur;
         // The update clause clears the flag of every entry visited, so the entries that survive
         // start the next round unmarked.
         for (; it.hasNext(); cur.flagged = false) {
            cur = it.next();
            if (cur.flagged == false) {
               it.remove();
               if (this.persistent) {
                  cur.delete();
               }

            }
         }
      }
   }

   synchronized void clearDeclaredFlags() {
      Iterator<CacheEntry> it = this.entries.values().iterator();

      while (it.hasNext()) {
         CacheEntry cur = it.next();
         cur.flagged = false;
      }

      this.policy = RemovalPolicy.NONE;
   }

   /**
    * An existing entry keeps its object and has the new field values copied in, so references to
    * it see the update. The database row is updated or inserted to match.
    */
   synchronized void putEntry(CacheEntry newEntry) {
      CacheEntry existingEntry = this.getEntry(newEntry.id);
      if (this.persistent) {
         if (existingEntry != null) {
            newEntry.update();
         } else {
            newEntry.insert();
         }
      }

      if (existingEntry == null) {
         this.entries.put(newEntry.id, newEntry);
      } else {
         existingEntry.description = newEntry.description;
         existingEntry.checksumSource = newEntry.checksumSource;
         existingEntry.size = newEntry.size;
         existingEntry.category = newEntry.category;
         existingEntry.checksum = newEntry.checksum;
         existingEntry.criteria = newEntry.criteria;
      }
   }

   void setRemovalPolicy(RemovalPolicy policy) {
      this.policy = policy;
   }

   public enum RemovalPolicy {
      NONE,
      REMOVE_UNDECLARED,
      DO_NOT_REMOVE_UNDECLARED
   }
}
