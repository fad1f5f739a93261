/*
 * Keeps user-made tags for records in two SQLite tables: tags gives each unique name an integer
 * id, and tag_matches links a tag id to a record named by content type and key string. The
 * constructor creates both tables if they are missing. Adding tags reuses a tag's id or gives it
 * one above the current maximum, then inserts the link. Removing links deletes the matching rows,
 * then drops any tag id that has no links left. Each public method except the constructor closes
 * the database it is given before returning, unless that database is null.
 */
package com.quanetix.android.savables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.medline.MedlineDB;

import java.util.ArrayList;

public class TagTable
{
	/**
	 * Table and column names in the SQL come from these constants' name(), so renaming a constant
	 * renames the table or column and no longer matches data already stored.
	 */
	private enum Table 			{tags, tag_matches};
	private enum TagsTableCols			{tag_id, tag_name};
	private enum TagMatchesTableCols	{tag_id, content_type, cat_code, key_string};
	
	public TagTable(SQLiteDatabase sqldb)
	{
		// tag_name is UNIQUE, so inserting a name that already exists fails; addTagsToDB looks the
		// name up first to avoid that.
		String cols = " (" + TagsTableCols.tag_id.name() + " INTEGER PRIMARY KEY, " +
				TagsTableCols.tag_name.name() + " STRING UNIQUE);";
		// The primary key spans all four columns, so the same tag cannot be linked twice to the
		// same record with the same cat_code.
		String matches = " (" + TagMatchesTableCols.tag_id.name() + " INTEGER, " +
				TagMatchesTableCols.content_type.name() + " STRING, " +
				TagMatchesTableCols.cat_code.name() + " STRING, " +
				TagMatchesTableCols.key_string.name() + " STRING, " +
				"PRIMARY KEY(" + TagMatchesTableCols.tag_id.name() + ", " +
				TagMatchesTableCols.content_type.name() + ", " +
				TagMatchesTableCols.cat_code.name() + ", " +
				TagMatchesTableCols.key_string.name() + "));";
		
		sqldb.execSQL("CREATE TABLE IF NOT EXISTS " + Table.tags.name() + cols);
		sqldb.execSQL("CREATE TABLE IF NOT EXISTS " + Table.tag_matches.name() + matches);
	}
	
	/**
	 * Returns the tags rows whose names are in the set, using one placeholder per name. The cursor
	 * starts on its first row and the caller must close it. Names not in the table give no row.
	 */
	private Cursor selectSet(ArrayList<String> set, SQLiteDatabase sqlDB)
	{
		String placeholders = "";
		String[] selectionArgs;
		String statement;
		Cursor cursor;
		
		if (set.size() > 0)
		{
			try
			{
				placeholders = MedlineDB.makePlaceholders(set.size());
			} catch (RuntimeException e)
			{
			}
		}
		
		String[] tags = new String[set.size()];
		// The sized array is filled in list order, so each argument lines up with its placeholder.
		selectionArgs = set.toArray(tags);

		statement = "SELECT * FROM " + Table.tags.name() + " " + 
				"WHERE " + TagsTableCols.tag_name.name() + " IN (" + placeholders + ")";
		cursor = sqlDB.rawQuery(statement, selectionArgs);
		cursor.moveToFirst();
		
		return(cursor);
	}
	
	/*********************
	 * SAVING METHODS
	 *********************/
	
	public boolean addTagsToDB(SQLiteDatabase sqlDB, String contentType, String keyString, ArrayList<String> tagsMadeByUser)
	{
		// Becomes true once one tag has been fully handled; it stays false for an empty list or if
		// the first tag throws an SQLException.
		boolean result = false;
		String where;
		String[] selectionArgs;
		if (sqlDB == null)
		{
			return(result);
		}
			
		try
		{		
			int size = tagsMadeByUser.size();
			String tag;
			int tagId;
			ContentValues entryValues;
			Cursor cursor;
			for (int i = 0; i < size; i++)
			{
				/* First we need to check if this tag is already in the tags table.
				 * If it isn't, then insert it with a new id. Either way, add a match
				 * between the tag and the current record to the tag_matches table. */
				tag = tagsMadeByUser.get(i);
				where = TagsTableCols.tag_name.name() + "=?";
				selectionArgs = new String[1];
				selectionArgs[0] = tag;		
				cursor = sqlDB.query(Table.tags.name(), new String[]{"*"}, where, selectionArgs, null, null, null);
				cursor.moveToFirst();
				int count = cursor.getCount();
				if (count > 0)
				{
					/* There is already an entry for the current tag, so just add the match. */
					tagId = cursor.getInt(cursor.getColumnIndexOrThrow(TagsTableCols.tag_id.name()));
					cursor.close();
				} else
				{
					/* We need to insert a new tag into the tags table. */
					cursor.close();
					// A new id is the current highest id plus one. For example, ids 1, 4 and 7
					// give 8. If the top tag is later deleted, its id can be handed out again.
					cursor = sqlDB.query(Table.tags.name(), new String[]{"max(" + TagsTableCols.tag_id.name() + ")"}, 
							null, null, null, null, null);
					cursor.moveToFirst();
					tagId = cursor.getInt(0) + 1;
					cursor.close();
					
					entryValues = new ContentValues();
					entryValues.put(TagsTableCols.tag_id.name(), tagId);
					entryValues.put(TagsTableCols.tag_name.name(), tagsMadeByUser.get(i));
					
					// tag_name is passed as the null-column hack column, which the insert uses
					// only if the values are empty.
					sqlDB.insert(Table.tags.name(), TagsTableCols.tag_name.name(), entryValues);
				}
				entryValues = new ContentValues();
				entryValues.put(TagMatchesTableCols.tag_id.name(), tagId);
				entryValues.put(TagMatchesTableCols.content_type.name(), contentType);
				// Every link made here stores -1 as cat_code, and that value is part of the
				// primary key.
				entryValues.put(TagMatchesTableCols.cat_code.name(), -1);
				entryValues.put(TagMatchesTableCols.key_string.name(), keyString);
				
				// CONFLICT_IGNORE makes tagging a record again with the same tag do nothing
				// instead of throwing.
				sqlDB.insertWithOnConflict(Table.tag_matches.name(), null, entryValues, SQLiteDatabase.CONFLICT_IGNORE);
				
				result = true;
			}
			
		} catch (SQLException e) {
		} finally
		{
			// The database is closed here even after an SQLException, so the caller must reopen it
			// before the next call.
			sqlDB.close();
		}
		
		return(result);
	}
	
	public boolean removeRecFromSpecificTags(SQLiteDatabase sqlDB, String contentType, String keyString, 
			ArrayList<String> tagsToRemove)
	{
		boolean result = false;
		ArrayList<Integer> tagIdsToCheck;
		String where;
		String[] selectionArgs;
		Cursor cursor;
		int size, tagId;

		if (sqlDB == null)
		{
			return(result);
		}
		tagIdsToCheck = new ArrayList<Integer>();
		
		// Converts the names to tag ids. Names that have no tags row are silently skipped.
		cursor = selectSet(tagsToRemove, sqlDB);
		size = cursor.getCount();
		try
		{
			where = TagMatchesTableCols.tag_id.name() + "=? AND " +
					TagMatchesTableCols.content_type.name() + "=? AND " +
					TagMatchesTableCols.key_string.name() + "=?";
			selectionArgs = new String[3];
			// The cursor advances once per pass, so each found tag's link to this record is
			// deleted and its id is kept for cleanup.
			for (int i = 0; i < size; i++)
			{
				tagId = cursor.getInt(cursor.getColumnIndexOrThrow(TagsTableCols.tag_id.name()));
				selectionArgs[0] = "" + tagId;
				selectionArgs[1] = contentType;
				selectionArgs[2] = keyString;
				sqlDB.delete(Table.tag_matches.name(), where, selectionArgs);
				tagIdsToCheck.add(tagId);
				cursor.moveToNext();
			}
			
		} catch (SQLException e)
		{
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			// Runs in finally with whatever ids were collected before any error. It must come
			// before the close on the next line, because it still needs the open database.
			cleanUnusedTagsFromTagsTable(sqlDB, tagIdsToCheck);
			sqlDB.close();
		}
		
		return(result);
	}
	
	public boolean removeRecFromAllTags(SQLiteDatabase sqlDB, String contentType, String keyString)
	{
		ArrayList<Integer> tagIdsToCheck;
		String where;
		String[] selectionArgs;

		if (sqlDB == null)
		{
			return(false);
		}
		// The ids are read before the delete. After the delete, the links that tell which tags
		// this record used are gone.
		tagIdsToCheck = getTagIdsForRec(sqlDB, contentType, keyString);
		
		try
		{
			where = TagMatchesTableCols.content_type.name() + "=? AND " +
					TagMatchesTableCols.key_string.name() + "=?";
			
			selectionArgs = new String[2];
			selectionArgs[0] = contentType;
			selectionArgs[1] = keyString;
			// Deletes the record's links for every tag and every cat_code.
			sqlDB.delete(Table.tag_matches.name(), where, selectionArgs);
		} catch (SQLException e)
		{
		} finally
		{
			cleanUnusedTagsFromTagsTable(sqlDB, tagIdsToCheck);
			sqlDB.close();
		}
		
		return(false);
	}
	
	/**
	 * For each id, counts the links that remain. The tags row is deleted only when the count is
	 * zero, so a tag still used by another record survives. This method does not close the
	 * database; its callers do.
	 */
	private void cleanUnusedTagsFromTagsTable(SQLiteDatabase sqlDB, ArrayList<Integer> tagIdsToCheck)
	{
		Cursor cursor;
		String where;
		String tagsWhere;
		String[] selectionArgs;
		int count;
		
		where = TagMatchesTableCols.tag_id.name() + "=?";
		
		try
		{
			for (int tagId : tagIdsToCheck)
			{
				selectionArgs = new String[1];
				selectionArgs[0] = "" + tagId;
				cursor = sqlDB.query(Table.tag_matches.name(), new String[]{"*"}, where, selectionArgs, null, null, null);
				cursor.moveToFirst();
				count = cursor.getCount();
				cursor.close();
				if (count == 0)
				{
					tagsWhere = TagsTableCols.tag_id.name() + "=?";
					// selectionArgs still holds the same tag id, so it is reused as the argument
					// for the tags delete.
					sqlDB.delete(Table.tags.name(), tagsWhere, selectionArgs);
				}	
			}
		} catch (SQLException e)
		{
		}
	}
	
	/* Returns the key strings of the records with the given tag.
	 * Only add a key string if the content type matches the user's
	 * requested types. */
	
	public ArrayList<String> getRecsForTag(SQLiteDatabase sqlDB, String tagName, ArrayList<String> contentTypes)
	{
		int tagId;
		ArrayList<String> keyStrings;
		String where;
		String[] selectionArgs;
		Cursor cursor = null;
		int size;
		String contentType;
		
		keyStrings = new ArrayList<String>();
		if (sqlDB == null)
		{
			return(keyStrings);
		}
		
		// -1 means no tag has this name, and then no link query is run.
		tagId = -1;
		try
		{
			where = TagsTableCols.tag_name.name() + "=?";
			selectionArgs = new String[1];
			selectionArgs[0] = tagName;
			cursor = sqlDB.query(Table.tags.name(), new String[]{
					TagsTableCols.tag_id.name()}, where, selectionArgs, null, null, null);
			cursor.moveToFirst();
			size = cursor.getCount();
			if (size > 0)
			{
				tagId = cursor.getInt(cursor.getColumnIndexOrThrow(TagsTableCols.tag_id.name()));
			}
			cursor.close();
			
			if (tagId != -1)
			{
				where = TagMatchesTableCols.tag_id.name() + "=?";
				selectionArgs = new String[1];
				selectionArgs[0] = "" + tagId;
				cursor = sqlDB.query(Table.tag_matches.name(), new String[]{
						TagMatchesTableCols.content_type.name(),
						TagMatchesTableCols.key_string.name()}, where, selectionArgs, null, null, null);
				cursor.moveToFirst();
				size = cursor.getCount();
				for (int i = 0; i < size; i++)
				{
					contentType = cursor.getString(cursor.getColumnIndexOrThrow(TagMatchesTableCols.content_type.name()));
					// A link is kept only if its content type is in the caller's list. For
					// example, with ["article"], a link of type "book" is left out.
					if (contentTypes.contains(contentType))
					{
						keyStrings.add(cursor.getString(cursor.getColumnIndexOrThrow(TagMatchesTableCols.key_string.name())));
					}
					cursor.moveToNext();
				}
			}
		} catch (SQLException sqle)
		{
		} catch (Throwable t)
		{
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			sqlDB.close();
		}
		
		return(keyStrings);
	}
	
	public boolean getIsTagged(SQLiteDatabase sqlDB, String contentType, String keyString)
	{
		boolean exists;
		String where;
		String[] selectionArgs;
		Cursor cursor = null;
		int size;
		
		exists = false;
		
		if (sqlDB == null)
		{
			return(exists);
		}
		try
		{
			where = TagMatchesTableCols.content_type.name() + "=? AND " +
					TagMatchesTableCols.key_string.name() + "=?";
			
			selectionArgs = new String[2];
			selectionArgs[0] = contentType;
			selectionArgs[1] = keyString;
			// True if the record has a link to any tag at all.
			cursor = sqlDB.query(Table.tag_matches.name(), new String[]{"*"}, where, selectionArgs, null, null, null);
			cursor.moveToFirst();
			size = cursor.getCount();
			if (size > 0)
			{
				exists = true;
			} else
			{
				exists = false;
			}
		} catch (SQLException e)
		{
		} catch (Throwable t)
		{
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			sqlDB.close();
		}
		
		return(exists);
	}
	
	/**
	 * Returns the ids of every tag linked to the record. It leaves the database open because
	 * removeRecFromAllTags uses it before deleting.
	 */
	private ArrayList<Integer> getTagIdsForRec(SQLiteDatabase sqlDB, String contentType, String keyString)
	{
		ArrayList<Integer> tagIds;
		String where;
		String[] selectionArgs;
		Cursor cursor;
		int size, tagId;

		tagIds = new ArrayList<Integer>();

		cursor = null;
		try
		{
			where = TagMatchesTableCols.content_type.name() + "=? AND " +
					TagMatchesTableCols.key_string.name() + "=?";

			selectionArgs = new String[2];
			selectionArgs[0] = contentType;
			selectionArgs[1] = keyString;
			// The tag_id constants of the two column enums have the same name, so reading the
			// tag_matches column by the tags constant works.
			cursor = sqlDB.query(Table.tag_matches.name(), new String[]{
					TagsTableCols.tag_id.name()}, where, selectionArgs, null, null, null);
			cursor.moveToFirst();
			size = cursor.getCount();
			for (int i = 0; i < size; i++)
			{
				tagId = cursor.getInt(cursor.getColumnIndexOrThrow(TagsTableCols.tag_id.name()));
				tagIds.add(tagId);
				cursor.moveToNext();
			}
		} catch (SQLException e)
		{
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return (tagIds);
	}
	
	/* To get a list of tags for a savable, we need to check and see which tags are set for it.
	 * So, first we get a list of all the tags in the tags table.
	 * Then we check the tag_matches table for each to see if we have an entry for this record.
	 * Add true or false to the results list depending on if we get a count back or not respectively. */
	public ArrayList<Boolean> getTagsForSavable(SQLiteDatabase sqlDB, String contentType, String keyString, 
			ArrayList<String> tagNames)
	{
		// tagNames is an output list: the names are appended in case-insensitive order, and the
		// result holds one flag per name at the same position. For example, tags "apple", "Banana"
		// and "cherry" on a record tagged only Banana give [false, true, false]. The positions
		// line up only if tagNames starts empty.
		ArrayList<Boolean> taggedForSavable;
		String where;
		String[] selectionArgs;
		Cursor cursor;
		int size, count;
		ArrayList<Integer> tagIds;
		
		taggedForSavable = new ArrayList<Boolean>();
		
		if (sqlDB == null)
		{
			return(taggedForSavable);
		}
		
		try
		{
			tagIds = new ArrayList<Integer>();
			cursor = sqlDB.query(Table.tags.name(), new String[]{TagsTableCols.tag_id.name(),
					TagsTableCols.tag_name.name()}, null, null, null, null, 
					TagsTableCols.tag_name.name() + " COLLATE NOCASE ASC");
			cursor.moveToFirst();
			size = cursor.getCount();
			
			for (int i = 0; i < size; i++)
			{
				tagIds.add(cursor.getInt(cursor.getColumnIndexOrThrow(TagsTableCols.tag_id.name())));
				tagNames.add(cursor.getString(cursor.getColumnIndexOrThrow(TagsTableCols.tag_name.name())));
				cursor.moveToNext();
			}
			cursor.close();

			where = TagMatchesTableCols.tag_id.name() + "=? AND " +
					TagMatchesTableCols.content_type.name() + "=? AND " +
					TagMatchesTableCols.key_string.name() + "=?";
			selectionArgs = new String[3];
			// Runs one count query per tag, checking whether a link exists for this exact record.
			for (int tagId : tagIds)
			{
				selectionArgs[0] = "" + tagId;
				selectionArgs[1] = contentType;
				selectionArgs[2] = keyString;
				cursor = sqlDB.query(Table.tag_matches.name(), new String[]{"*"}, where, selectionArgs, null, null, null);
				cursor.moveToFirst();
				count = cursor.getCount();
				if (count > 0)
				{
					taggedForSavable.add(true);
				} else
				{
					taggedForSavable.add(false);
				}
				cursor.close();
			}
		} catch (SQLException e)
		{
		} catch (Throwable t)
		{
		} finally
		{
			sqlDB.close();
		}
		
		return(taggedForSavable);
	}
	
	public ArrayList<String> getAllTags(SQLiteDatabase sqlDB)
	{
		ArrayList<String> allTags;
		
		allTags = new ArrayList<String>();
		if (sqlDB == null)
		{
			// A null database gives null here, while the other getters return an empty list.
			return(null);
		}
		
		Cursor cursor = null;
		try
		{
			cursor = sqlDB.query(Table.tags.name(), new String[]{
					TagsTableCols.tag_name.name()}, 
					null, null, null, null, TagsTableCols.tag_name.name() + " COLLATE NOCASE ASC");
			cursor.moveToFirst();
			int size = cursor.getCount();
			for (int i = 0; i < size; i++)
			{
				// Index 0 is tag_name, the only column selected.
				allTags.add(cursor.getString(0));
				cursor.moveToNext();
			}
			
			cursor.close();
		} catch (SQLException sqle)
		{
		} catch (Throwable t)
		{
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			sqlDB.close();
		}
		
		return(allTags);
	}
}
