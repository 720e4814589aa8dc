/*
 * Plain data holder for one stocked item: its identifying and descriptive text, an integer price
 * and amount, a validity string, and up to five image URLs.
 */
package com.ellator.enso.service.mall.json;

public class InStockItem
{
    public String   sku;
    public String   name;
    public String   vendor;
    public String   category;
    public String   description;
    public int      price;
    public int      amount;
    public String   validthru;
    public String   image1Url;
    public String   image2Url;
    public String   image3Url;
    public String   image4Url;
    public String   image5Url;
}
