/*
 * Creates the recetas table with id, title and content columns; id is kept unique by both the
 * column constraint and a unique index. On any version change the table is dropped and rebuilt, so
 * stored recipes are lost.
 */
package com.quarenia.tiaflorita;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ManejadorBD extends SQLiteOpenHelper {
	
	final private String sqlCreate = "CREATE TABLE recetas (id INTEGER UNIQUE, titulo TEXT, contenido TEXT)";
	final private String sqlIndex = "CREATE UNIQUE INDEX receta_idx ON recetas(id)";
	
	public ManejadorBD(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version){
		super(contexto, nombre, factory, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		//Se ejecuta la sentencia SQL de creacion 
		db.execSQL(sqlCreate);
		db.execSQL(sqlIndex);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
		// Eliminar la anterior tabla y volver a crear una nueva
		db.execSQL("DROP TABLE IF EXISTS recetas");
		
		// Recreated with the same statements as onCreate, so fresh and upgraded databases have the
		// same schema.
		db.execSQL(sqlCreate);
		db.execSQL(sqlIndex);

	}

}
