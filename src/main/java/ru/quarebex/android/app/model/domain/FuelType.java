/*
 * Holds one fuel kind's id, name, base price and sort position; Fuel wraps it alongside a
 * station-specific price, and isSame lets two instances be compared field by field.
 */
package ru.quarebex.android.app.model.domain;

import android.support.v4.util.ObjectsCompat;

import java.io.Serializable;

public class FuelType implements Serializable {

    private int Id;

    private String Name;

    private double Price;

    private int SortOrder;

    /**
     * The no-argument form leaves Id and SortOrder at 0 and starts Name as an empty string rather
     * than null.
     */
    public FuelType(){
        Name = "";
        Price = 0;
    }

    public FuelType(int id, String name, double price){

        Id = id;

        Name = name;

        Price = price;
    }

    public int getId(){

        return Id;
    }

    public String getName(){

        return Name;
    }

    public double getPrice(){

        return Price;
    }

    public int getSortOrder(){
        return SortOrder;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public void setId(int Id) {
        this.Id = Id;
    }

    /**
     * Takes a float that is widened into the double field, so 45.9f is stored as the float's
     * nearest value, not the double 45.9.
     */
    public void setPrice(float price) {
        this.Price = price;
    }

    /**
     * The fuel argument must be non-null; Name is compared null-safely and Price with exact
     * equality.
     */
    public boolean isSame(FuelType fuel) {
        return (this.Id == fuel.getId() &&
                ObjectsCompat.equals(this.Name, fuel.getName()) &&
                (this.Price == fuel.getPrice()) &&
                (this.SortOrder == fuel.getSortOrder()));
    }
}
