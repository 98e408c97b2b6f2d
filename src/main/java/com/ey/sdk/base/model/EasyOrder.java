package com.ey.sdk.base.model;

/**
 * One purchase order: what the game asked for and how it ended.
 */
public class EasyOrder {
    /**
     * A plain holder without checks: unset strings stay null.
     */
    private String productID;
    private String productName;
    private String productDesc;
    private String currency;
    /**
     * An int, so prices have no fraction. It is 0 until set.
     */
    private int price;
    private String cpOrderID;
    /**
     * false until set.
     */
    private boolean state;

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getCpOrderID() {
        return cpOrderID;
    }

    public void setCpOrderID(String cpOrderID) {
        this.cpOrderID = cpOrderID;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Leaves out productDesc.
        return "EasyOrder{productID='" + productID + "', productName='" + productName + "', price=" + price
                + ", currency='" + currency + "', cpOrderID='" + cpOrderID + "', state=" + state + "}";
    }
}
