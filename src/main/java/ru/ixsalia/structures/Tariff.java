/*
 * Serializable description of a tariff: ids, names, wheelchair and only-near flags, a minimum
 * order time and the ids of accepted pay types. Equality and hash depend only on id, so tariffs
 * that share an id count as the same in lists and hash sets, even if their names differ.
 */
package ru.ixsalia.structures;

import java.io.Serializable;
import java.util.ArrayList;

public class Tariff implements Serializable {

    /**
     * The only field that equals and hashCode use.
     */
    private String id = "";
    private String TaxometrTariffId = "";
    private String taxometrDescription = "";

    private String name = "";
    private String TransClassName = "";

    private boolean wheelChair;
    private boolean onlyNear;
    private int minOrderTime;

    /**
     * The getter hands out this same list, so changes made through it change the tariff;
     * setTypePayIds stores the given reference as is.
     */
    private ArrayList<String> TypePayIds = new ArrayList<>();

    public Tariff() {
    }

    public Tariff(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public ArrayList<String> getTypePayIds() {
        return TypePayIds;
    }

    public void setTypePayIds(ArrayList<String> typePayIds) {
        TypePayIds = typePayIds;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTransClassName() {
        return TransClassName;
    }

    public void setTransClassName(String transClassName) {
        TransClassName = transClassName;
    }

    public boolean isWheelChair() {
        return wheelChair;
    }

    public void setWheelChair(boolean wheelChair) {
        this.wheelChair = wheelChair;
    }

    public boolean isOnlyNear() {
        return onlyNear;
    }

    public void setOnlyNear(boolean onlyNear) {
        this.onlyNear = onlyNear;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxometrTariffId() {
        return TaxometrTariffId;
    }

    public void setTaxometrTariffId(String taxometrTariffId) {
        TaxometrTariffId = taxometrTariffId;
    }

    public int getMinOrderTime() {
        return minOrderTime;
    }

    public void setMinOrderTime(int minOrderTime) {
        this.minOrderTime = minOrderTime;
    }

    public String getTaxometrDescription() {
        return taxometrDescription;
    }

    public void setTaxometrDescription(String taxometrDescription) {
        this.taxometrDescription = taxometrDescription;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means a subclass instance is never equal to a plain Tariff.
        if (o == null || getClass() != o.getClass()) return false;

        Tariff tariff = (Tariff) o;

        // Two tariffs with null ids are equal to each other.
        return id != null ? id.equals(tariff.id) : tariff.id == null;

    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }
}
