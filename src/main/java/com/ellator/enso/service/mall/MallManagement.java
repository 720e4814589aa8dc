/*
 * Manages mall stock and point redemptions through JDBI over one DataSource. Every method opens
 * its own Handle in try-with-resources, attaches the DAO interfaces it needs, and wraps any writes
 * in begin/commit, so no connection or transaction outlives a call. Stock rows are created by sku,
 * then read in pages or adjusted by consume and restock, each of which reads the current amount
 * and writes the new one in a single transaction. Redemption receipts are inserted separately. A
 * pickup is assigned by drawing a random six-digit code, inserting a pickup row and stamping that
 * row's id onto the listed redemptions.
 */
package com.ellator.enso.service.mall;

import com.ellator.enso.service.mall.dbi.RedemptionDBI;
import com.ellator.enso.service.mall.dbi.StockDBI;
import com.ellator.enso.service.mall.json.InStockItem;
import com.ellator.enso.service.mall.json.Redemption;
import com.ellator.enso.service.mall.json.RedemptionReceipt;
import com.ellator.enso.util.DateTimes;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

public class MallManagement {
    /**
     * Passed as the pickup-status filter to filterPointRedemptions; lookupRedemptions maps status
     * 1 and -1 to these two values.
     */
    public static final String REDEMPTION_PICKUP_PICKED = "已领";
    public static final String REDEMPTION_PICKUP_NOT_PICKED = "未领";

    /**
     * Shared by all methods; each call opens and closes its own Handle from it.
     */
    private final DBI database;
    /**
     * Used only to draw pickup codes, and shared across concurrent calls.
     */
    private final Random random;

    public MallManagement(DataSource datasource) {
        super();
        this.database = new DBI(datasource);
        // pickup codes act as secrets, so they come from a secure source
        this.random = new SecureRandom();
    }

    /**
     * The insert must run first because the three following updates address the new row by sku;
     * commit is reached only if all four statements succeed.
     */
    public void addStock(InStockItem item) {
        try (Handle db = database.open()) {
            StockDBI.DAO dao = db.attach(StockDBI.DAO.class);
            db.begin();
            dao.insertStockItem(item.sku, item.name, item.price, item.amount);
            dao.updateStockItemDescription(item.sku, item.vendor, item.category, item.description);
            dao.updateStockItemImages(item.sku, item.image1Url, item.image2Url, item.image3Url, item.image4Url, item.image5Url);
            // A missing validthru is stored as 9999-12-31, the same default the filtered lookup
            // uses when no date is given.
            dao.updateStockItemValidThruDate(item.sku, DateTimes.toSQLDate((item.validthru != null ? item.validthru : "9999-12-31")));
            db.commit();
        }
    }

    /**
     * A single read, so no transaction is opened.
     */
    public InStockItem lookupStockItem(String sku) {
        try (Handle db = database.open()) {
            StockDBI.DAO dao = db.attach(StockDBI.DAO.class);
            return dao.selectInStockItem(sku);
        }
    }

    public List<InStockItem> lookupStockItems(String name, int pageNumber, int pageSize) {
        try (Handle db = database.open()) {
            // Page numbers are 1-based: page 3 with size 20 gives offset 40 and limit 20, while
            // page 1 gives offset 0.
            int offset = (pageNumber - 1) * pageSize;
            int limit = pageSize;
            StockDBI.DAO dao = db.attach(StockDBI.DAO.class);
            return dao.selectInStockItems(name, offset, limit);
        }
    }

    /**
     * Empty vendor and category reach the DAO as null; an empty validthru becomes 9999-12-31,
     * matching addStock's default. Paging follows the same 1-based offset formula as the name
     * lookup.
     */
    public List<InStockItem> lookupStockItems(Optional<String> vendor, Optional<String> category, Optional<LocalDate> validthru, int pageNumber, int pageSize) {
        try (Handle db = database.open()) {
            StockDBI.DAO dao = db.attach(StockDBI.DAO.class);
            int offset = (pageNumber - 1) * pageSize;
            int limit = pageSize;
            return dao.selectUsableInStockItems(vendor.orElse(null), category.orElse(null),
                    DateTimes.toSQLDate(validthru.orElse(LocalDate.of(9999, 12, 31))), offset, limit);
        }
    }

    /**
     * Decrements stock only when enough remains, with the read and the write in one transaction.
     */
    public boolean consume(String sku, int amount) {
        try (Handle db = database.open()) {
            StockDBI.DAO dao = db.attach(StockDBI.DAO.class);
            db.begin();
            // The amount is read inside the open transaction so that the check below and the
            // update use the same value.
            StockDBI.Stock stock = dao.selectStockForUpdate(sku);
            // With stock 5, an amount of 5 succeeds and leaves 0, while 6 rolls back and returns
            // false with stock unchanged, as does a sku with no stock row.
            if (stock == null || stock.amount < amount) {
                db.rollback();
                return false;
            } else {
                // The new amount is computed in Java from the value just read, not by the DAO.
                dao.updateAmount(sku, stock.amount - amount);
                db.commit();
                return true;
            }
        }
    }

    /**
     * Adds amount to the current stock in one transaction. The result is false for a sku with no
     * stock row, else true whenever no exception is thrown.
     */
    public boolean restock(String sku, int amount) {
        try (Handle db = database.open()) {
            StockDBI.DAO dao = db.attach(StockDBI.DAO.class);
            db.begin();
            StockDBI.Stock stock = dao.selectStockForUpdate(sku);
            if (stock == null) {
                db.rollback();
                return false;
            }
            // The sum is int arithmetic, so a very large amount wraps around instead of failing.
            dao.updateAmount(sku, stock.amount + amount);
            db.commit();
            return true;
        }
    }

    /**
     * Only the receipt row is written; stock levels are not touched here, and consume is a
     * separate call.
     */
    public void addRedemptionReceipt(RedemptionReceipt receipt) {
        try (Handle db = database.open()) {
            RedemptionDBI.ReceiptDAO dao = db.attach(RedemptionDBI.ReceiptDAO.class);
            db.begin();
            dao.insertReceipt(receipt.userNumber, receipt.transactionNumber, receipt.itemSku, receipt.itemAmount);
            db.commit();
        }
    }

    /**
     * Status 0 passes null as the pickup filter, 1 selects picked-up redemptions, -1 selects those
     * not yet picked up, and any other value throws before a query runs.
     */
    public List<Redemption> lookupRedemptions(String userNumber, int status) {
        try (Handle db = database.open()) {
            RedemptionDBI.QueryDAO dao = db.attach(RedemptionDBI.QueryDAO.class);
            switch (status) {
            case 0:
                return dao.filterPointRedemptions(userNumber, null);
            case 1:
                return dao.filterPointRedemptions(userNumber, REDEMPTION_PICKUP_PICKED);
            case -1:
                return dao.filterPointRedemptions(userNumber, REDEMPTION_PICKUP_NOT_PICKED);
            default:
                throw new IllegalArgumentException("invalid pickup status: " + status);
            }
        }
    }

    /**
     * Rejects an empty list before opening a handle. Inside one transaction it draws a code,
     * inserts a pickup row for the picker, then sets that pickup's id on every listed redemption
     * and returns the code. The three other overloads follow the same steps, differing only in
     * whether area and school are recorded and whether ids come from Redemption objects or plain
     * ints.
     */
    public String assignRedemptionPickup(String picker, Redemption... redemptions) {
        if (redemptions.length == 0) {
            throw new IllegalArgumentException("no redemption");
        }
        try (Handle db = database.open()) {
            RedemptionDBI.ReceiptDAO rdao = db.attach(RedemptionDBI.ReceiptDAO.class);
            RedemptionDBI.PickupDAO pdao = db.attach(RedemptionDBI.PickupDAO.class);
            db.begin();
            // nextInt(1_000_000) yields 0 through 999999, and %06d zero-pads, so a draw of 4213
            // becomes "004213"; every code has six digits.
            String pickupCode = String.format("%06d", random.nextInt(1_000_000));
            // The generated id returned here is what links the redemptions to this pickup in the
            // next step.
            int pickupId = pdao.insertPickup(pickupCode, picker);
            // Only each Redemption's id is used; duplicates are passed through unchanged.
            List<Integer> redemptionIds = Stream.of(redemptions).map(r -> r.id).collect(Collectors.toList());
            rdao.batchUpdatePickerId(redemptionIds, pickupId);
            db.commit();
            return pickupCode;
        }
    }

    /**
     * Same as the picker-only variant, but the pickup row also stores the picker's area and
     * school.
     */
    public String assignRedemptionPickup(String picker, String pickerArea, String pickerSchool, Redemption... redemptions) {
        if (redemptions.length == 0) {
            throw new IllegalArgumentException("no redemption");
        }
        try (Handle db = database.open()) {
            RedemptionDBI.ReceiptDAO rdao = db.attach(RedemptionDBI.ReceiptDAO.class);
            RedemptionDBI.PickupDAO pdao = db.attach(RedemptionDBI.PickupDAO.class);
            db.begin();
            String pickupCode = String.format("%06d", random.nextInt(1_000_000));
            int pickupId = pdao.insertPickup(pickupCode, picker, pickerArea, pickerSchool);
            List<Integer> redemptionIds = Stream.of(redemptions).map(r -> r.id).collect(Collectors.toList());
            rdao.batchUpdatePickerId(redemptionIds, pickupId);
            db.commit();
            return pickupCode;
        }
    }

    /**
     * Takes raw redemption ids and boxes them into the List the batch update expects.
     */
    public String assignRedemptionPickup(String picker, int... redemptionIds) {
        if (redemptionIds.length == 0) {
            throw new IllegalArgumentException("no redemption");
        }
        try (Handle db = database.open()) {
            RedemptionDBI.ReceiptDAO rdao = db.attach(RedemptionDBI.ReceiptDAO.class);
            RedemptionDBI.PickupDAO pdao = db.attach(RedemptionDBI.PickupDAO.class);
            db.begin();
            String pickupCode = String.format("%06d", random.nextInt(1_000_000));
            int pickupId = pdao.insertPickup(pickupCode, picker);
            rdao.batchUpdatePickerId(IntStream.of(redemptionIds).boxed().collect(Collectors.toList()),
                    pickupId);
            db.commit();
            return pickupCode;
        }
    }    
    
    /**
     * Combines raw ids with the area-and-school pickup insert.
     */
    public String assignRedemptionPickup(String picker, String pickerArea, String pickerSchool, int... redemptionIds) {
        if (redemptionIds.length == 0) {
            throw new IllegalArgumentException("no redemption");
        }
        try (Handle db = database.open()) {
            RedemptionDBI.ReceiptDAO rdao = db.attach(RedemptionDBI.ReceiptDAO.class);
            RedemptionDBI.PickupDAO pdao = db.attach(RedemptionDBI.PickupDAO.class);
            db.begin();
            String pickupCode = String.format("%06d", random.nextInt(1_000_000));
            int pickupId = pdao.insertPickup(pickupCode, picker, pickerArea, pickerSchool);
            rdao.batchUpdatePickerId(IntStream.of(redemptionIds).boxed().collect(Collectors.toList()),
                    pickupId);
            db.commit();
            return pickupCode;
        }
    }    
    
    /**
     * Filters by picker and pickup status only, always ordering by timestamp, newest first, with
     * no paging.
     */
    public List<Redemption> lookupRedemptionListByPickerName(String picker, boolean pickedUp) {
        try (Handle db = database.open()) {
            RedemptionDBI.QueryDAO dao = db.attach(RedemptionDBI.QueryDAO.class);
            return dao.filterPointRedemptions(null, null, picker, null, null,
                    pickedUp ? REDEMPTION_PICKUP_PICKED : REDEMPTION_PICKUP_NOT_PICKED, "timestamp", "desc");
        }
    }

    /**
     * Same as the picker lookup, but filters on the redeeming user's number instead.
     */
    public List<Redemption> lookupRedemptionListByUserNumber(String userNumber, boolean pickedUp) {
        try (Handle db = database.open()) {
            RedemptionDBI.QueryDAO dao = db.attach(RedemptionDBI.QueryDAO.class);
            return dao.filterPointRedemptions(userNumber, null, null, null, null,
                    pickedUp ? REDEMPTION_PICKUP_PICKED : REDEMPTION_PICKUP_NOT_PICKED, "timestamp", "desc");
        }
    }

    /**
     * Each empty Optional is passed as null; the sort column is fixed to "timestamp", and
     * descentOrder true sends "desc", false sends "asc".
     */
    public List<Redemption> lookupRedemptionList(Optional<String> userNumber, Optional<String> picker, Optional<String> pickerArea, 
            Optional<String> pickerSchool, Optional<String> pickupCode, Optional<String> pickupStatus, boolean descentOrder) {
        try (Handle db = database.open()) {
            RedemptionDBI.QueryDAO dao = db.attach(RedemptionDBI.QueryDAO.class);
            return dao.filterPointRedemptions(userNumber.orElse(null), pickupCode.orElse(null), picker.orElse(null), 
                    pickerArea.orElse(null), pickerSchool.orElse(null), 
                    pickupStatus.orElse(null), "timestamp", descentOrder ? "desc" : "asc");
        }
    }

    public List<Redemption> lookupRedemptionList(Optional<String> userNumber, Optional<String> picker, Optional<String> pickerArea, 
            Optional<String> pickerSchool, Optional<String> pickupCode, Optional<String> pickupStatus, boolean descentOrder,
            int pageNumber, int pageSize) {
        try (Handle db = database.open()) {
            // Paged form of the lookup above, using the 1-based formula: page 2 with size 10 gives
            // offset 10 and limit 10.
            int offset = (pageNumber - 1) * pageSize;
            int limit = pageSize;
            RedemptionDBI.QueryDAO dao = db.attach(RedemptionDBI.QueryDAO.class);
            return dao.filterPointRedemptions(userNumber.orElse(null), pickupCode.orElse(null),
                    picker.orElse(null), pickerArea.orElse(null), pickerSchool.orElse(null), pickupStatus.orElse(null),
                    "timestamp", descentOrder ? "desc" : "asc",
                    offset, limit);
        }
    }
}
