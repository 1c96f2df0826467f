/*
 * Pairs a recipe's id and title for one result row.
 */
package com.quarenia.tiaflorita;

public class ItemLista {
	
	public int id;
	public String titulo;
	
	public ItemLista(int id, String titulo){
		this.id = id;
		this.titulo = titulo;
	}

}
