/*
 * Holds one vehicle's live state for transfer and display: its identity, driver, coordinates,
 * heading, speed, status, order link and drawing data. Every field is public and also has a plain
 * getter and setter, so callers may use either. Three constructors fill different subsets of the
 * fields. Anything left unset keeps its default of an empty string, zero, false or the moment of
 * construction. getMinutesJamsTime is the only derived value: it reads JamsTime's minute and
 * rounds in its seconds.
 */
package ru.ixsalia.structures;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TransportInfo implements Serializable {
        /**
         * These defaults keep the string and number fields non-null until a constructor or setter
         * assigns null; the Double fields are boxed, so they can hold null then.
         */
        public String Brand = "";
        public String Model = "";
        public String Color = "";
        public String RegNum = "";
        public String Driver = "";
        public long DriverId = 0;
        public Double Lat = 0.0;
        public Double Lon = 0.0;
        public Double Direction = 0.0;
        public Double Speed = 0.0;
        public int Status = 0;
        /**
         * Starts as the construction time; the eleven-argument constructor leaves it so, and the
         * seven-argument one keeps it only when parsing fails.
         */
        public Date JamsTime = new Date();
        public String StatusTxt = "";
        public long OrderId = 0;
        public long TransportId = 0;
        public String PathDescr = "";
        public String Callsign = "";
        public Double PathLength = 0.0;
        public int DrawColorId = 0;
        public long DataSetPosition = 0;
        public boolean Active = false;

        public TransportInfo() {
    }

    public TransportInfo(String RegNum,Double Lat, Double Lon, Double Direction, int status,Double pathLength, String SentDateTime) {
        this.RegNum = RegNum;
        this.Lat = Lat;
        this.Lon = Lon;
        this.Direction = Direction;
        this.Status = status;
        this.PathLength = pathLength;
        this.JamsTime = new Date();
        try {
            // The pattern has only time fields, so the parsed Date carries that time of day with
            // its date fields left at the epoch defaults in the default time zone; for example
            // "14:05:30.250" gives 14:05:30.250 on that epoch day.
            this.JamsTime = new SimpleDateFormat("HH:mm:ss.SSS").parse(SentDateTime);
        } catch (Exception e) {
            // Any exception, such as a ParseException for a string in another layout or a
            // NullPointerException for null, falls back to the current time.
            this.JamsTime = new Date();
        }
    }

    public TransportInfo(String Brand, String Model, String Color, String RegNum, String Driver,long DriverId, Double Lat, Double Lon, Double Direction, Double Speed, int Status) {
        this.Brand = Brand;
        this.Model = Model;
        this.Color = Color;
        this.RegNum = RegNum;
        this.Driver = Driver;
        this.DriverId = DriverId;
        this.Lat = Lat;
        this.Lon = Lon;
        this.Direction = Direction;
        this.Speed = Speed;
        this.Status = Status;

    }

    /**
     * Copies every value as given, including a null JamsTime, which would make getMinutesJamsTime
     * throw a NullPointerException.
     */
    public TransportInfo(String Brand, String Model, String Color, String RegNum, String Driver,long DriverId, Double Lat, Double Lon, Double Direction, Double Speed, int Status, Date JamsTime, String StatusTxt, long OrderId, long TransportId, String PathDescr, String Callsign, Double PathLength, int DrawColorId, long DataSetPosition, boolean Active) {
        this.Brand = Brand;
        this.Model = Model;
        this.Color = Color;
        this.RegNum = RegNum;
        this.Driver = Driver;
        this.DriverId = DriverId;
        this.Lat = Lat;
        this.Lon = Lon;
        this.Direction = Direction;
        this.Speed = Speed;
        this.Status = Status;
        this.JamsTime = JamsTime;
        this.StatusTxt = StatusTxt;
        this.OrderId = OrderId;
        this.TransportId = TransportId;
        this.PathDescr = PathDescr;
        this.Callsign = Callsign;
        this.PathLength = PathLength;
        this.DrawColorId = DrawColorId;
        this.DataSetPosition = DataSetPosition;
        this.Active = Active;
    }

    /**
     * Returns the minute of the hour rounded by its seconds, using the deprecated Date accessors,
     * which read the default time zone.
     */
    public int getMinutesJamsTime(){
        // Multiplying by 1.67/100 approximates dividing by 60, so 29 seconds gives 0.48 and rounds
        // to 0 while 30 gives 0.501 and rounds to 1; a time of 12:59:40 therefore returns 60, as
        // the sum is not wrapped into the next hour.
        int extraMinute = Math.round(JamsTime.getSeconds()*1.67f/100f);
        return JamsTime.getMinutes()+extraMinute;
    }

    public String getBrand() {
        return Brand;
    }

    public void setBrand(String brand) {
        Brand = brand;
    }

    public String getModel() {
        return Model;
    }

    public void setModel(String model) {
        Model = model;
    }

    public String getColor() {
        return Color;
    }

    public void setColor(String color) {
        Color = color;
    }

    public String getRegNum() {
        return RegNum;
    }

    public void setRegNum(String regNum) {
        RegNum = regNum;
    }

    public String getDriver() {
        return Driver;
    }

    public void setDriver(String driver) {
        Driver = driver;
    }

    public long getDriverId() {
        return DriverId;
    }

    public void setDriverId(long driverId) {
        DriverId = driverId;
    }

    public Double getLat() {
        return Lat;
    }

    public void setLat(Double lat) {
        Lat = lat;
    }

    public Double getLon() {
        return Lon;
    }

    public void setLon(Double lon) {
        Lon = lon;
    }

    public Double getDirection() {
        return Direction;
    }

    public void setDirection(Double direction) {
        Direction = direction;
    }

    public Double getSpeed() {
        return Speed;
    }

    public void setSpeed(Double speed) {
        Speed = speed;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    /**
     * Returns the stored Date itself, so changing it through this reference also changes this
     * object's time.
     */
    public Date getJamsTime() {
        return JamsTime;
    }

    public void setJamsTime(Date jamsTime) {
        JamsTime = jamsTime;
    }

    public String getStatusTxt() {
        return StatusTxt;
    }

    public void setStatusTxt(String statusTxt) {
        StatusTxt = statusTxt;
    }

    public long getOrderId() {
        return OrderId;
    }

    public void setOrderId(long orderId) {
        OrderId = orderId;
    }

    public long getTransportId() {
        return TransportId;
    }

    public void setTransportId(long transportId) {
        TransportId = transportId;
    }

    public String getPathDescr() {
        return PathDescr;
    }

    public void setPathDescr(String pathDescr) {
        PathDescr = pathDescr;
    }

    public String getCallsign() {
        return Callsign;
    }

    public void setCallsign(String callsign) {
        Callsign = callsign;
    }

    public Double getPathLength() {
        return PathLength;
    }

    public void setPathLength(Double pathLength) {
        PathLength = pathLength;
    }

    public int getDrawColorId() {
        return DrawColorId;
    }

    public void setDrawColorId(int drawColorId) {
        DrawColorId = drawColorId;
    }

    public long getDataSetPosition() {
        return DataSetPosition;
    }

    public void setDataSetPosition(long dataSetPosition) {
        DataSetPosition = dataSetPosition;
    }

    public boolean isActive() {
        return Active;
    }

    public void setActive(boolean active) {
        Active = active;
    }
}
