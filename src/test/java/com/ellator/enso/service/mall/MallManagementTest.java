/*
 * Exercises MallManagement against the test database: stock items are added, read back, searched,
 * consumed and restocked, and redemption receipts are created, grouped into pickups that carry a
 * six-digit code, and listed by user, by picker or by filter. Each test starts from the two
 * students made in createMall: S1 is in area A and school X, and S2 is in area B and school Y.
 * When a pickup is assigned by user number, those students supply the picker name, area and
 * school. The helpers write through the service itself, so each assertion reads back rows that
 * earlier calls in the same test created.
 */
package com.ellator.enso.service.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellator.enso.DatabaseTest;
import com.ellator.enso.service.mall.json.InStockItem;
import com.ellator.enso.service.mall.json.Redemption;
import com.ellator.enso.service.mall.json.RedemptionReceipt;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

public class MallManagementTest extends DatabaseTest
{
    private MallManagement mall;

    /**
     * Runs before each test so the students exist before any pickup is assigned by user number;
     * the mall uses the same dataSource that the raw SQL checks query.
     */
    @Before
    public void createMall()
    {
        student("S1", "张三", "A", "X", "3");
        student("S2", "李四", "B", "Y", "3");
        mall = new MallManagement(dataSource);
    }

    /**
     * Every field except SKU, name, vendor, expiry and amount gets a fixed value, so all items
     * share category 文具 and price 30, which the category search and field checks rely on.
     */
    private InStockItem stock(String sku, String name, String vendor, String validthru, int amount)
    {
        InStockItem item = new InStockItem();
        item.sku = sku;
        item.name = name;
        item.vendor = vendor;
        item.category = "文具";
        item.description = "描述";
        item.price = 30;
        item.amount = amount;
        item.validthru = validthru;
        item.image1Url = "1.png";
        mall.addStock(item);
        return item;
    }

    /**
     * Every receipt is for one unit of P1. The new id is read back as the largest id in
     * t_pr_receipts, which is the receipt just added as long as ids grow with each insert.
     */
    private int receipt(String user, String transaction)
    {
        RedemptionReceipt receipt = new RedemptionReceipt();
        receipt.userNumber = user;
        receipt.transactionNumber = transaction;
        receipt.itemSku = "P1";
        receipt.itemAmount = 1;
        mall.addRedemptionReceipt(receipt);
        return count("select max(id) from t_pr_receipts");
    }

    private static List<String> skus(List<InStockItem> items)
    {
        return items.stream().map(i -> i.sku).collect(Collectors.toList());
    }

    @Test
    public void addsStockAndLooksItUpBySku()
    {
        stock("P1", "笔记本", "晨光", "2027-06-30", 5);
        stock("P2", "铅笔", "晨光", null, 9);

        InStockItem item = mall.lookupStockItem("P1");
        assertEquals("笔记本", item.name);
        assertEquals("晨光", item.vendor);
        assertEquals("文具", item.category);
        assertEquals(30, item.price);
        assertEquals(5, item.amount);
        assertEquals("2027-06-30", item.validthru);
        assertEquals("1.png", item.image1Url);
        // A null expiry reads back as 9999-12-31.
        assertEquals("9999-12-31", mall.lookupStockItem("P2").validthru);
    }

    @Test
    public void searchesStockByNameOrByVendorCategoryAndDate()
    {
        stock("P1", "红色笔记本", "晨光", "2027-06-30", 5);
        stock("P2", "蓝色笔记本", "得力", "2027-01-31", 5);
        stock("P3", "铅笔", "晨光", "2028-01-31", 5);

        // Both name matches come back in SKU order; with arguments 2 and 1, only the second match,
        // P2, is returned.
        assertEquals(Arrays.asList("P1", "P2"), skus(mall.lookupStockItems("笔记本", 1, 10)));
        assertEquals(Arrays.asList("P2"), skus(mall.lookupStockItems("笔记本", 2, 1)));
        // Vendor and category together leave out P2, which comes from another vendor; an empty
        // Optional adds no condition.
        assertEquals(Arrays.asList("P1", "P3"), skus(mall.lookupStockItems(Optional.of("晨光"), Optional.of("文具"),
            Optional.empty(), 1, 10)));
        // The date bound is inclusive: P1 expires on 2027-06-30 itself and is kept, P2 expires
        // earlier and is kept, and P3 expires in 2028 and is dropped.
        assertEquals(Arrays.asList("P1", "P2"), skus(mall.lookupStockItems(Optional.empty(), Optional.empty(),
            Optional.of(LocalDate.of(2027, 6, 30)), 1, 10)));
    }

    @Test
    public void consumesWithinStockAndRestocks()
    {
        stock("P1", "笔记本", "晨光", null, 5);

        // Asking for more than is in stock returns false and leaves the amount untouched; taking
        // exactly the remaining five succeeds and leaves zero, and restock then adds three.
        assertFalse(mall.consume("P1", 6));
        assertEquals(5, mall.lookupStockItem("P1").amount);
        assertTrue(mall.consume("P1", 5));
        assertEquals(0, mall.lookupStockItem("P1").amount);
        assertTrue(mall.restock("P1", 3));
        assertEquals(3, mall.lookupStockItem("P1").amount);
    }

    @Test
    public void listsRedemptionsOfUserByPickupStatus()
    {
        int r1 = receipt("S1", "T1");
        int r2 = receipt("S1", "T2");
        receipt("S2", "T3");
        // Only r1 gets a pickup, so the update, which has no where clause, marks that single
        // pickup as picked.
        mall.assignRedemptionPickup("S1", r1);
        db.execute("update t_pr_pickups set status = ?", MallManagement.REDEMPTION_PICKUP_PICKED);

        // Status 0 lists every receipt of S1 in id order, 1 lists only picked ones, -1 lists the
        // rest (here r2, which has no pickup), and any other value such as 2 is rejected with
        // IllegalArgumentException.
        List<Redemption> all = mall.lookupRedemptions("S1", 0);
        assertEquals(Arrays.asList(r1, r2), ids(all, r -> r.id));
        assertEquals("T2", all.get(1).transactionNumber);
        assertEquals(Arrays.asList(r1), ids(mall.lookupRedemptions("S1", 1), r -> r.id));
        assertEquals(Arrays.asList(r2), ids(mall.lookupRedemptions("S1", -1), r -> r.id));
        try {
            mall.lookupRedemptions("S1", 2);
            throw new AssertionError("status 2 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void assignsRedemptionsToPickupWithSixDigitCode()
    {
        int r1 = receipt("S1", "T1");
        int r2 = receipt("S1", "T2");
        int r3 = receipt("S1", "T3");
        int r4 = receipt("S1", "T4");
        int r5 = receipt("S2", "T5");
        List<Redemption> all = mall.lookupRedemptions("S1", 0);

        // Four overloads follow: they take Redemption objects or ids, and each takes either a user
        // number, whose student record supplies the picker fields, or a picker name, area and
        // school given directly.
        String byObjects = mall.assignRedemptionPickup("S1", all.get(0), all.get(1));
        String byObjectsAt = mall.assignRedemptionPickup("王老师", "C", "Z", all.get(2));
        // r4 belongs to S1 but is picked up by S2, so a pickup's picker need not be the receipt's
        // owner.
        String byIds = mall.assignRedemptionPickup("S2", r4);
        String byIdsAt = mall.assignRedemptionPickup("赵老师", "D", "W", r5);

        for (String code : Arrays.asList(byObjects, byObjectsAt, byIds, byIdsAt))
            assertTrue(code, code.matches("[0-9]{6}"));
        // The second redemption of S1 shares the first call's code and picker 张三 of school X, and
        // a fresh pickup starts as not picked.
        Redemption second = mall.lookupRedemptions("S1", 0).get(1);
        assertEquals(r2, second.id);
        assertEquals(byObjects, second.pickupCode);
        assertEquals("张三", second.pickerName);
        assertEquals("X", second.pickerSchool);
        assertEquals(MallManagement.REDEMPTION_PICKUP_NOT_PICKED, second.pickupStatus);
        assertEquals(byObjectsAt, mall.lookupRedemptions("S1", 0).get(2).pickupCode);
        // Here count returns the single matching receipt id rather than a count, which shows which
        // receipt each pickup row is tied to.
        assertEquals(r3, count("select r.id from t_pr_receipts r join t_pr_pickups p on p.id = r.pickup_id"
            + " where p.picker_name = '王老师' and p.picker_area = 'C' and p.picker_school = 'Z'"));
        assertEquals(r4, count("select r.id from t_pr_receipts r join t_pr_pickups p on p.id = r.pickup_id"
            + " where p.challenge = ? and p.picker_name = '李四' and p.picker_area = 'B'", byIds));
        assertEquals(r5, count("select r.id from t_pr_receipts r join t_pr_pickups p on p.id = r.pickup_id"
            + " where p.challenge = ? and p.picker_name = '赵老师' and p.picker_school = 'W'", byIdsAt));
        assertEquals(r1, mall.lookupRedemptions("S1", 0).get(0).id);
    }

    @Test
    public void listsRedemptionsByPickerUserOrFilters()
    {
        int r1 = receipt("S1", "T1");
        int r2 = receipt("S1", "T2");
        int r3 = receipt("S2", "T3");
        // Moves each receipt back by its id in days, so r1 is the newest and r3 the oldest; the
        // expected orders below are measured against these times, not insertion order.
        db.execute("update t_pr_receipts set timestamp = timestamp - interval id day");
        String code = mall.assignRedemptionPickup("S1", r1, r2);
        mall.assignRedemptionPickup("S2", r3);

        assertEquals(Arrays.asList(r1, r2), ids(mall.lookupRedemptionListByPickerName("张三", false), r -> r.id));
        // With true, the picker-name lookup returns nothing for 张三, though with false the same
        // name returns both receipts.
        assertEquals(0, mall.lookupRedemptionListByPickerName("张三", true).size());
        assertEquals(Arrays.asList(r3), ids(mall.lookupRedemptionListByUserNumber("S2", false), r -> r.id));
        // Filtering by area A, school X, the pickup code and the status label 未领 with false lists
        // S1's two receipts oldest first.
        assertEquals(Arrays.asList(r2, r1), ids(mall.lookupRedemptionList(Optional.empty(), Optional.empty(),
            Optional.of("A"), Optional.of("X"), Optional.of(code), Optional.of("未领"), false), r -> r.id));
        assertEquals(Arrays.asList(r1, r2, r3), ids(mall.lookupRedemptionList(Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), true), r -> r.id));
        assertEquals(Arrays.asList(r3), ids(mall.lookupRedemptionList(Optional.empty(), Optional.of("李四"),
            Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), true), r -> r.id));
        // The trailing 2 and 1 act as page 2 with one row per page, leaving only r2 of S1's r1 and
        // r2.
        assertEquals(Arrays.asList(r2), ids(mall.lookupRedemptionList(Optional.of("S1"), Optional.empty(),
            Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), true, 2, 1), r -> r.id));
        // r4 is the newest receipt and has no pickup, yet it is listed first for S2 and counted
        // among four in the full list, so receipts without a pickup are included.
        int r4 = receipt("S2", "T4");
        assertEquals(Arrays.asList(r4, r3), ids(mall.lookupRedemptionListByUserNumber("S2", false), r -> r.id));
        assertEquals(4, mall.lookupRedemptionList(Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty(), Optional.empty(), true).size());
    }
}
