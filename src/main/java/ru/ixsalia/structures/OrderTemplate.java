/*
 * An order's settings, kept under a name so they can be reused. Builder fills in the identifying
 * fields and the order data when a template is made from an order, and the plain setters change
 * the rest later. Lists and maps are stored by reference, so a caller that keeps a passed-in list
 * or map shares it with the template.
 */
package ru.ixsalia.structures;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A saved order: route points, tariff, pay method, extra options (id to name), passenger phone,
 * comment and receipt e-mail, under a name. Keyed by the order id it was made from, or a random id
 * for a template made by hand. Passed in Intent extras and stored with Hawk.
 */
public class OrderTemplate implements Serializable {

    /**
     * Has no setter on the template itself; only Builder.setOrderId assigns it.
     */
    private String orderId;
    private String templateName;
    private String tariffId;
    private String tariffName;
    private String payMethodId;
    private String payMethodName;
    /**
     * Starts as an empty list, so a template that was never given points returns no points instead
     * of null, unless a setter passes in null.
     */
    private List<ClientAddress> points = new ArrayList<>();
    /**
     * Keys are option ids and values are their display names. It starts empty, for the same reason
     * as points.
     */
    private Map<String, String> additionalEquip = new HashMap<>();
    private String clientPhone;
    private String comment;
    private String receiptEmail;

    /**
     * Each call gives a new builder holding a new, empty template.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTariffId() {
        return tariffId;
    }

    public void setTariffId(String tariffId) {
        this.tariffId = tariffId;
    }

    public String getTariffName() {
        return tariffName;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }

    public String getPayMethodId() {
        return payMethodId;
    }

    public void setPayMethodId(String payMethodId) {
        this.payMethodId = payMethodId;
    }

    public String getPayMethodName() {
        return payMethodName;
    }

    public void setPayMethodName(String payMethodName) {
        this.payMethodName = payMethodName;
    }

    public List<ClientAddress> getPoints() {
        return points;
    }

    public void setPoints(List<ClientAddress> points) {
        this.points = points;
    }

    public Map<String, String> getAdditionalEquip() {
        return additionalEquip;
    }

    public void setAdditionalEquip(Map<String, String> additionalEquip) {
        this.additionalEquip = additionalEquip;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    public static class Builder {

        /**
         * The builder fills this one instance directly, without an intermediate copy.
         */
        private final OrderTemplate template = new OrderTemplate();

        public Builder setOrderId(String orderId) {
            template.orderId = orderId;
            return this;
        }

        /**
         * The method name is kept as it is; it sets tariffId.
         */
        public Builder setTarriffId(String tariffId) {
            template.tariffId = tariffId;
            return this;
        }

        public Builder setTarriffName(String tariffName) {
            template.tariffName = tariffName;
            return this;
        }

        public Builder setPayMethodId(String payMethodId) {
            template.payMethodId = payMethodId;
            return this;
        }

        public Builder setPayMethodName(String payMethodName) {
            template.payMethodName = payMethodName;
            return this;
        }

        public Builder setAdditionalEquip(Map<String, String> additionalEquip) {
            // Stores the caller's map itself, so later changes to that map show up in the
            // template.
            template.additionalEquip = additionalEquip;
            return this;
        }

        public Builder setPoints(List<ClientAddress> points) {
            template.points = points;
            return this;
        }

        public OrderTemplate build() {
            // Returns the same instance every time. Builder calls made after build still change
            // the template that was already returned.
            return template;
        }
    }
}
