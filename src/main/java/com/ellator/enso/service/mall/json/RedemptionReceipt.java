/*
 * Plain data holder that pairs a transaction and user number with the redeemed SKU and amount.
 */
package com.ellator.enso.service.mall.json;

public class RedemptionReceipt
{
    public String   transactionNumber;
    public String   userNumber;
    public String   itemSku;
    public int      itemAmount;
}
