package com.eltator.game.sdk;

/**
 * The game's payment, filled by the game and handed to the report plug-ins.
 */
public class TWPayParams {

    private float price;
    private String orderID;
    private String productName;

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }
}
