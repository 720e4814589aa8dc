/*
 * Plain data holder for one redemption record: the transaction and user numbers, the redeemed SKU
 * and amount, and the pickup details with the picker's name, area and school.
 */
package com.ellator.enso.service.mall.json;

public class Redemption
{
    public int      id;
    public String   timestamp;
    public String   transactionNumber;
    public String   userNumber;
    public String   itemSku;
    public int      itemAmount;
    public int      pickupId;
    public String   pickupStatus;
    public String   pickupTime;
    public String   pickupCode;
    public String   pickerName;
    public String   pickerArea;
    public String   pickerSchool;
}
