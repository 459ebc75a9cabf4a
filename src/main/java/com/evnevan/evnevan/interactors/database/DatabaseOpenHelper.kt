/*
 * Opens the app's SQLite database through Android's open helper, which calls onCreate only when
 * the database file does not exist yet; the notes table layout comes from the column names in
 * NotesTable.
 */
package com.evnevan.evnevan.interactors.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns

class DatabaseOpenHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Builds the notes table; this runs once, when the database is first created.
     */
    override fun onCreate(db: SQLiteDatabase) {

        db.execSQL(NOTES_TABLE_CREATE)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    class NotesTable : BaseColumns {
        companion object {
            val NOTES_TABLE_NAME = "notes"
            val _ID = "_id"
            val KEY_TEXT = "text"
            val KEY_CREATION_DATE = "creation_date"
        }

    }

    companion object {

        private val DATABASE_VERSION = 1
        private val DATABASE_NAME = "base_database"

        /**
         * Yields "CREATE TABLE notes (_id INTEGER PRIMARY KEY, text TEXT, creation_date TEXT);",
         * so creation dates are stored as text.
         */
        private var NOTES_TABLE_CREATE = ("CREATE TABLE "
                + NotesTable.NOTES_TABLE_NAME
                + " ("
                + NotesTable._ID + " INTEGER PRIMARY KEY,"
                + NotesTable.KEY_TEXT + " TEXT, "
                + NotesTable.KEY_CREATION_DATE + " TEXT);")
    }
}
