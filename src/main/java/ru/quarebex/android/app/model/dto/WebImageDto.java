package ru.quarebex.android.app.model.dto;

public class WebImageDto {
    public String Url;
    public String Description;
    public String Title;
    public int SortOrder;
    public boolean IsCover;
}
