/*
 * Describes one station service by id, name, description and sort order; Station looks these up by
 * id in a map.
 */
package ru.quarebex.android.app.model.domain;

import java.io.Serializable;

public class Service implements Serializable {

    private int Id;

    private String Name;

    private String Description;

    /**
     * No setter or constructor writes SortOrder, so instances made with the default constructor
     * report 0.
     */
    private int SortOrder;

    public int getId()
    {
        return Id;
    }

    public String getName()
    {
        return Name;
    }

    public String getDescription()
    {
        return Description;
    }

    public int getSortOrder(){
        return SortOrder;
    }

    public void setId(int Id) {
        this.Id = Id;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

}
