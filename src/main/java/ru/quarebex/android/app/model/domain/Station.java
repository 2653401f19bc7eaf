package ru.quarebex.android.app.model.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import ru.quarebex.android.app.model.IGeoLocatable;
import ru.quarebex.android.app.model.dto.FuelPriceDto;
import ru.quarebex.android.app.model.dto.StationDto;

/**
 * Built from a StationDto by matching its fuel and service ids against lookup tables passed in.
 */
public class Station implements Serializable, IGeoLocatable {

    private int id; // ID заправки
    private String area = ""; // регион
    private String city = ""; // город
    private String address = ""; // адрес
    private float latitude; // координата широты
    private float longitude; // координата долготы
    private float distance = 0; // дистанция от текущей точки
    private HashMap<Integer, Fuel> fuels; // список видов топлива
    private HashMap<Integer, Service> services; // список доступных сервисов
    private WebImage[] images; // изображения заправки

    public int getId() { return id; }

    public String getArea() { return area; }

    public String getCity() { return city; }

    public String getAddress() { return address; }

    public float getLatitude() { return latitude; }

    public float getLongitude() { return longitude; }

    public WebImage[] getImages() { return images; }

    /**
     * Ищет среди изображений самое первое отмеченное, как Cover изображение
     * @return Первое отмеченное, как Cover изображение
     *         Если таких нет, то первый элемент массива images
     *        Если не найдено ни одного изображения, то возвращается null
     */
    public WebImage getCoverImage(){
        WebImage coverImage = null;
        // Throws if images is null; the constructor stores dto.Images as given.
        for (WebImage img: images) {
            if (img.isCover()){
                coverImage = img;
                break;
            }
        }
        // Falls back to the first image when none is flagged as cover; returns null only for an
        // empty array.
        if (coverImage == null && images.length > 0)
            coverImage = images[0];
        return coverImage;
    }

    /**
     * Возвращает список доступных сервисов
     * @return список сервисов АЗС
     */
    public Collection<Service> getServicesList()
    {
        // Returns a live view of the map, so changes to it show up in the view.
        return services.values();
    }

    public Service getService(int serviceId){
        if (services.containsKey(serviceId)){
            return services.get(serviceId);
        }
        return null;
    }

    public Set<Integer> getServiceIds() {
        return services.keySet();
    }

    public Set<Integer> getFuelIds(){
        return fuels.keySet();
    }

    /**
     * Возвращает список доступных видов топлива
     * @return список видов топлива
     */
    public Collection<Fuel> getFuels() {
        return fuels.values();
    }

    /**
     * Возвращает расположение станции
     * @return расположение станции
     */
    @Override
    public LatLon getGpsLocation() {
        return new LatLon(latitude, longitude);
    }

    /**
     * Возвращает дистанцию от текущей точки
     * @return дистанция от текущей точки
     */
    public float getDistance() {
        return distance;
    }

    /**
     * Устанавливает дистанция от текущей точки
     * @param distance дистанция от текущей точки
     */
    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * Ids unknown to fuelTypes or serviceTypes are dropped silently, and a repeated id keeps its
     * first occurrence.
     */
    public Station(StationDto dto, HashMap<Integer, FuelType> fuelTypes, HashMap<Integer, Service>serviceTypes){
        id = dto.Id;
        address = dto.Address;
        area = dto.Area;
        city = dto.City;
        latitude = dto.Latitude;
        longitude = dto.Longitude;
        // The same array object is stored, so changes to it through the DTO also show up here.
        images = dto.Images;

        fuels = new HashMap<Integer, Fuel>();
        for (FuelPriceDto fdto: dto.Fuels)
        {
            // Shadows the field id; within this loop id means the fuel id, not the station id.
            int id = fdto.Id;
            if (!fuels.containsKey(id) && fuelTypes.containsKey(fdto.Id))
                fuels.put(id,new Fuel(fuelTypes.get(id), fdto.StationPrice));
        }

        services = new HashMap<Integer, Service>();
        // The loop variable again shadows the field id and here holds a service id.
        for (int id: dto.Services)
        {
            if (!services.containsKey(id) && serviceTypes.containsKey(id)) {
                services.put(id, serviceTypes.get(id));
            }
        }
    }
}
