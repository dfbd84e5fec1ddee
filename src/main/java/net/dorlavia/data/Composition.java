/*
 * Maps one composition to an ORMLite table row that holds a generated id, a file name and a
 * creation date, and gives lazy access to the Shape rows that link back to it.
 */
package net.dorlavia.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Date;

public class Composition {

	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField
	private String filename;
	
	/**
	 * Not filled from this table; iterating it loads the Shape rows whose composition column holds
	 * this id.
	 */
	@ForeignCollectionField(eager = false)
    private ForeignCollection<Shape> orders;

	@DatabaseField
	private Date createdOn;	
	
	public Composition() {}

	
	public String getFilename() {
		return filename;
	}

	
	public void setFilename(String filename) {
		this.filename = filename;
	}

	
	public ForeignCollection<Shape> getOrders() {
		return orders;
	}

	
	public void setOrders(ForeignCollection<Shape> orders) {
		this.orders = orders;
	}
	
	public int getId() {
		return id;
	}


	public Date getCreatedOn() {
		return createdOn;
	}
	
	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}
	
}
