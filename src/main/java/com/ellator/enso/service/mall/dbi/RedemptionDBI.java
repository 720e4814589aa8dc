/*
 * Maps the point-redemption tables to JDBI v2 SQL objects: t_pr_receipts records what a user
 * redeemed, t_pr_pickups records who collects the prize and when, and the view v_redemptions
 * exposes receipt columns together with pickup and picker columns. Writes go through ReceiptDAO
 * and PickupDAO. A receipt is inserted without pickup_id, and that link is filled later by
 * updatePickupId or batchUpdatePickerId with a key returned by insertPickup. QueryDAO reads only
 * the view, through PointRedemptionMapper, with optional filters, sorting and paging.
 */
package com.ellator.enso.service.mall.dbi;

import com.ellator.enso.service.mall.json.Redemption;
import com.ellator.enso.util.DateTimes;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.GetGeneratedKeys;
import org.skife.jdbi.v2.sqlobject.SqlBatch;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.Define;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;
import org.skife.jdbi.v2.sqlobject.stringtemplate.UseStringTemplate3StatementLocator;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * 积分兑换及领奖信息表操作
 */
public class RedemptionDBI {

    /**
     * Builds a Receipt from one t_pr_receipts row; ReceiptDAO.selectForUpdate is its only user
     * here.
     */
    public static class ReceiptMapper implements ResultSetMapper<Receipt> {

        @Override
        public Receipt map(int index, ResultSet r, StatementContext ctx)
                throws SQLException {

            Receipt receipt = new Receipt();

            receipt.id = r.getInt("id");
            receipt.userNumber = r.getString("user_number");
            receipt.transactionNumber = r.getString("transaction_number");
            // The timestamp is kept as text formatted by DateTimes, so Receipt carries no java.sql
            // type.
            receipt.timestamp = DateTimes.formatSQLDatetime(r.getTimestamp("timestamp"));
            receipt.itemSku = r.getString("item_sku");
            receipt.itemAmount = r.getInt("item_amount");
            // getInt yields 0 when pickup_id is SQL NULL, so 0 here means the receipt is not yet
            // linked to a pickup.
            receipt.pickupId = r.getInt("pickup_id");

            return receipt;
        }
    }

    /**
     * Builds a Pickup from one t_pr_pickups row; the picker name, area and school columns are
     * written by insertPickup but not read back here.
     */
    public static class PickupMapper implements ResultSetMapper<Pickup> {

        @Override
        public Pickup map(int index, ResultSet p, StatementContext ctx)
                throws SQLException {

            Pickup pickup = new Pickup();

            pickup.id = p.getInt("id");
            pickup.status = p.getString("status");
            pickup.challenge = p.getString("challenge");
            pickup.userNumber = p.getString("user_number");
            // Filled only by updatePickupStatus; neither insertPickup overload sets pickup_date.
            pickup.pickupDate = DateTimes.formatSQLDate(p.getDate("pickup_date"));

            return pickup;
        }
    }

    /**
     * Maps a v_redemptions row, which carries the receipt columns plus pickup_code, pickup_status,
     * pickup_date and the picker fields, into the JSON Redemption type returned by every QueryDAO
     * list query.
     */
    public static class PointRedemptionMapper implements ResultSetMapper<Redemption> {

        @Override
        public Redemption map(int index, ResultSet r, StatementContext ctx)
                throws SQLException {

            Redemption redem = new Redemption();

            redem.id = r.getInt("id");
            redem.userNumber = r.getString("user_number");
            redem.transactionNumber = r.getString("transaction_number");
            redem.timestamp = DateTimes.formatSQLDatetime(r.getTimestamp("timestamp"));
            redem.itemSku = r.getString("item_sku");
            redem.itemAmount = r.getInt("item_amount");
            redem.pickupId = r.getInt("pickup_id");
            redem.pickupCode = r.getString("pickup_code");
            redem.pickupStatus = r.getString("pickup_status");
            // The view's pickup_date column lands in the field pickupTime.
            redem.pickupTime = DateTimes.formatSQLDate(r.getDate("pickup_date"));
            redem.pickerName = r.getString("picker_name");
            redem.pickerArea = r.getString("picker_area");
            redem.pickerSchool = r.getString("picker_school");

            return redem;
        }
    }

    /**
     * Plain holder for one t_pr_receipts row, filled by ReceiptMapper.
     */
    public static class Receipt {

        /** 主键 (唯一标识) */
        public int id;

        /** 兑换者帐号 */
        public String userNumber;

        /** 兑换交易码 */
        public String transactionNumber;

        /** 兑换时间 */
        public String timestamp;

        /** 商品编号 */
        public String itemSku;

        /** 商品数量 */
        public int itemAmount;

        /** 对应的领奖信息标识 */
        public int pickupId;
    }

    /**
     * Plain holder for one t_pr_pickups row, filled by PickupMapper.
     */
    public static class Pickup {

        /** 主键 (唯一标识) */
        public int id;

        /** 领奖状态 */
        public String status;

        /** 领奖口令 */
        public String challenge;

        /** 领奖人帐号 */
        public String userNumber;

        /** 实际领奖时间 */
        public String pickupDate;
    }

    @UseStringTemplate3StatementLocator
    public interface QueryDAO {

        /**
         * Resolves a user and transaction number pair to the receipt's primary key.
         */
        @SqlQuery("select id from t_pr_receipts where user_number = :user and transaction_number = :transaction")
        int lookupReceiptId(@Bind("user") String userNum, @Bind("transaction") String transaction);

        /**
         * A null status makes coalesce compare pickup_status with itself, which keeps every status
         * for the user but drops rows whose pickup_status is NULL, since NULL = NULL is not true
         * in SQL.
         */
        @Mapper(PointRedemptionMapper.class)
        @SqlQuery("select * from v_redemptions where user_number = :user and pickup_status = coalesce(:status, pickup_status)")
        List<Redemption> filterPointRedemptions(@Bind("user") String userNum,
                                                @Bind("status") String pickupStatus);

        @Mapper(PointRedemptionMapper.class)
        @SqlQuery("select * from v_redemptions " +
                "where user_number = coalesce(:user, user_number) " +
                "and (:code is null or pickup_code = :code) " +
                "and (:name is null or picker_name = :name) " +
                "and (:area is null or picker_area = :area) " +
                "and (:school is null or picker_school = :school) " +
                "and pickup_status = coalesce(:status, pickup_status) " +
                "order by <column> <order>")
        List<Redemption> filterPointRedemptions(@Bind("user") String userNum,
                                                @Bind("code") String pickupCode,
                                                @Bind("name") String pickerName,
                                                @Bind("area") String pickerArea,
                                                @Bind("school") String pickerSchool,
                                                @Bind("status") String pickupStatus,
                                                @Define("column") String sortedBy,
                                                @Define("order") String order);

        /**
         * Same filters and sorting as the overload above, plus MySQL-style paging where from is
         * the number of rows skipped and count is the page size: from 20 and count 10 return the
         * 21st to 30th matches in sort order.
         */
        @Mapper(PointRedemptionMapper.class)
        @SqlQuery("select * from v_redemptions " +
                "where user_number = coalesce(:user, user_number) " +
                "and (:code is null or pickup_code = :code) " +
                "and (:name is null or picker_name = :name) " +
                "and (:area is null or picker_area = :area) " +
                "and (:school is null or picker_school = :school) " +
                "and pickup_status = coalesce(:status, pickup_status) " +
                "order by <column> <order> limit :from, :count")
        List<Redemption> filterPointRedemptions(@Bind("user") String userNum,
                                                @Bind("code") String pickupCode,
                                                @Bind("name") String pickerName,
                                                @Bind("area") String pickerArea,
                                                @Bind("school") String pickerSchool,
                                                @Bind("status") String pickupStatus,
                                                @Define("column") String sortedBy,
                                                @Define("order") String order,
                                                @Bind("from") int from,
                                                @Bind("count") int count);
    }

    /**
     * Inserts, locks and links rows of t_pr_receipts.
     */
    public interface ReceiptDAO {

        /**
         * for update holds a row lock until the caller's transaction ends; under auto-commit the
         * lock is released as soon as the statement finishes.
         */
        @Mapper(ReceiptMapper.class)
        @SqlQuery("select * from t_pr_receipts where id = :id for update")
        Receipt selectForUpdate(@Bind("id") int id);

        @SqlUpdate("insert into t_pr_receipts (user_number, transaction_number, item_sku, item_amount) values (:user, :transaction, :sku, :amount)")
        @GetGeneratedKeys
        int insertReceipt(@Bind("user") String userNumber,
                          @Bind("transaction") String transactionNum,
                          @Bind("sku") String itemSku,
                          @Bind("amount") int itemAmount);

        /**
         * Links one receipt to a pickup row whose id came from insertPickup.
         */
        @SqlUpdate("update t_pr_receipts set pickup_id = :pickup where id = :id")
        void updatePickupId(@Bind("id") int id, @Bind("pickup") int pickupId);

        /**
         * Runs the update once per element of receiptIds, reusing the single pickupId for every
         * row, so all the listed receipts end up sharing one pickup.
         */
        @SqlBatch("update t_pr_receipts set pickup_id = :pickup where id = :ids")
        void batchUpdatePickerId(@Bind("ids") List<Integer> receiptIds,
                                 @Bind("pickup") int pickupId);
    }

    /**
     * Inserts, locks and updates rows of t_pr_pickups; neither insert sets status, user_number or
     * pickup_date, so those take the table defaults.
     */
    public interface PickupDAO {

        @Mapper(PickupMapper.class)
        @SqlQuery("select * from t_pr_pickups where id = :id for update")
        Pickup selectForUpdate(@Bind("id") int id);

        /**
         * Stores the pickup code in the challenge column with picker details supplied by the
         * caller, and returns the generated id.
         */
        @SqlUpdate("insert into t_pr_pickups (challenge, picker_name, picker_area, picker_school) values (:code, :name, :area, :school)")
        @GetGeneratedKeys
        int insertPickup(@Bind("code") String pickupCode,
                         @Bind("name") String pickerName,
                         @Bind("area") String pickerArea,
                         @Bind("school") String pickerSchool);

        /**
         * Copies realname, area and school from the t_student row with the given usernumber; if no
         * student matches, the insert-select adds no row.
         */
        @SqlUpdate("insert into t_pr_pickups (challenge, picker_name, picker_area, picker_school) " +
                "select :code, realname, area, school from t_student where usernumber = :user")
        @GetGeneratedKeys
        int insertPickup(@Bind("code") String pickupCode,
                         @Bind("user") String studentUserNum);

        /**
         * Sets status and pickup_date together, so a date must be passed on every status change; a
         * null date stores NULL.
         */
        @SqlUpdate("update t_pr_pickups set status = :status, pickup_date = :date where id = :id")
        void updatePickupStatus(@Bind("id") int id,
                                @Bind("status") String status,
                                @Bind("date") Date pickupDate);
    }
}
