/*
 * Maps the t_mall_stocks item table to JDBI v2 SQL objects, with all access keyed by sku. Stock is
 * the internal row type returned when an item is locked, while InStockItem is the JSON type
 * returned by lookups and listings; both mappers read the same columns. updateAmount writes an
 * absolute total, so a change based on the current amount needs the row read and locked by
 * selectStockForUpdate in the same transaction first, or concurrent writes can overwrite each
 * other.
 */
package com.ellator.enso.service.mall.dbi;

import com.ellator.enso.service.mall.json.InStockItem;
import com.ellator.enso.util.DateTimes;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * 商品表 t_mall_stocks 操作
 */
public class StockDBI {

    /**
     * Builds the internal Stock type; selectStockForUpdate is its only user.
     */
    public static class StockMapper implements ResultSetMapper<Stock> {

        @Override
        public Stock map(int index, ResultSet r, StatementContext ctx)
                throws SQLException {

            Stock stock = new Stock();

            stock.sku = r.getString("sku");
            stock.name = r.getString("name");
            stock.vendor = r.getString("vendor");
            stock.category = r.getString("category");
            stock.description = r.getString("description");
            // price is the point cost per unit; getInt gives 0 when price or amount is NULL.
            stock.price = r.getInt("price");
            stock.amount = r.getInt("amount");
            stock.validthru = DateTimes.formatSQLDate(r.getDate("valid_thru"));
            stock.image1Url = r.getString("image1_url");
            stock.image2Url = r.getString("image2_url");
            stock.image3Url = r.getString("image3_url");
            stock.image4Url = r.getString("image4_url");
            stock.image5Url = r.getString("image5_url");

            return stock;
        }
    }

    /**
     * Same column mapping as StockMapper, but it produces the InStockItem type returned by the
     * lookup and listing queries.
     */
    public static class InStockItemMapper implements ResultSetMapper<InStockItem> {

        @Override
        public InStockItem map(int index, ResultSet r, StatementContext ctx)
                throws SQLException {

            InStockItem item = new InStockItem();

            item.sku = r.getString("sku");
            item.name = r.getString("name");
            item.vendor = r.getString("vendor");
            item.category = r.getString("category");
            item.description = r.getString("description");
            item.price = r.getInt("price");
            item.amount = r.getInt("amount");
            item.validthru = DateTimes.formatSQLDate(r.getDate("valid_thru"));
            item.image1Url = r.getString("image1_url");
            item.image2Url = r.getString("image2_url");
            item.image3Url = r.getString("image3_url");
            item.image4Url = r.getString("image4_url");
            item.image5Url = r.getString("image5_url");

            return item;
        }
    }

    /**
     * Internal row holder whose fields match InStockItem one for one.
     */
    public static class Stock {

        /** 主键,商品编号 (唯一标识) */
        public String sku;

        /** 商品名称 */
        public String name;

        /** 厂商 */
        public String vendor;

        /** 商品类型 */
        public String category;

        /** 商品描述 */
        public String description;

        /** 商品积分单价 */
        public int price;

        /** 库存总量 */
        public int amount;

        /** 有效期 */
        public String validthru;

        /** 商品第一张图 */
        public String image1Url;

        /** 商品第二张图 */
        public String image2Url;

        /** 商品第三张图 */
        public String image3Url;

        /** 商品第四张图 */
        public String image4Url;

        /** 商品第五张图 */
        public String image5Url;
    }

    public interface DAO {

        /**
         * Locks the item row until the surrounding transaction ends, so a read followed by
         * updateAmount cannot interleave with another such pair on the same sku.
         */
        @Mapper(StockMapper.class)
        @SqlQuery("select * from t_mall_stocks where sku = :sku for update")
        Stock selectStockForUpdate(@Bind("sku") String sku);

        /**
         * Plain read with no lock; it returns null when no row has that sku.
         */
        @Mapper(InStockItemMapper.class)
        @SqlQuery("select * from t_mall_stocks where sku = :sku")
        InStockItem selectInStockItem(@Bind("sku") String sku);

        /**
         * Substring match on name, so "pen" matches "Gel pen"; % and _ inside name act as
         * wildcards, and a null name makes concat return NULL, so no row matches. from skips rows
         * and count caps the page, and row order is not fixed because there is no order by.
         */
        @Mapper(InStockItemMapper.class)
        @SqlQuery("select * from t_mall_stocks where name like concat('%', :name, '%') limit :from, :count")
        List<InStockItem> selectInStockItems(@Bind("name") String name,
                                             @Bind("from") int from,
                                             @Bind("count") int count);

        /**
         * A null vendor or category drops that filter, though rows where the column is NULL still
         * fail the self-comparison; only items whose valid_thru is on or before date are returned.
         */
        @Mapper(InStockItemMapper.class)
        @SqlQuery("select * from t_mall_stocks where vendor = coalesce(:vendor, vendor) and category = coalesce(:category, category) and valid_thru <= :date limit :from, :count")
        List<InStockItem> selectInStockItems(@Bind("vendor") String vendor,
                                             @Bind("category") String category,
                                             @Bind("date") Date date,
                                             @Bind("from") int from,
                                             @Bind("count") int count);

        /**
         * Runs the same statement with the same filters and paging as the overload above.
         */
        @Mapper(InStockItemMapper.class)
        @SqlQuery("select * from t_mall_stocks where vendor = coalesce(:vendor, vendor) and category = coalesce(:category, category) and valid_thru <= :date limit :from, :count")
        List<InStockItem> selectUsableInStockItems(@Bind("vendor") String vendor,
                                                   @Bind("category") String category,
                                                   @Bind("date") Date date,
                                                   @Bind("from") int from,
                                                   @Bind("count") int count);

        /**
         * Writes an absolute total rather than a delta: for example, a locked amount of 10 with 3
         * redeemed is written as 7.
         */
        @SqlUpdate("update t_mall_stocks set amount = :amount where sku = :sku")
        void updateAmount(@Bind("sku") String sku,
                          @Bind("amount") int amount);

        /**
         * Creates a minimal item; vendor, category, description, valid_thru and the images keep
         * the table defaults until the update methods below set them.
         */
        @SqlUpdate("insert into t_mall_stocks (sku, name, price, amount) values (:sku, :name, :price, :amount)")
        void insertStockItem(@Bind("sku") String sku,
                             @Bind("name") String name,
                             @Bind("price") int price,
                             @Bind("amount") int amount);

        /**
         * Returns the affected row count, which is 0 when no item has that sku; all three columns
         * are overwritten, so a null argument stores NULL.
         */
        @SqlUpdate("update t_mall_stocks set vendor = :vendor, category = :category, description = :description where sku = :sku")
        int updateStockItemDescription(@Bind("sku") String sku,
                                       @Bind("vendor") String vendor,
                                       @Bind("category") String category,
                                       @Bind("description") String itemDescription);

        /**
         * Returns the affected row count; this date is what the dated listing queries compare
         * against.
         */
        @SqlUpdate("update t_mall_stocks set valid_thru = :date where sku = :sku")
        int updateStockItemValidThruDate(@Bind("sku") String sku,
                                         @Bind("date") Date validThru);

        /**
         * Replaces all five image URLs at once, so the current value must be passed for any image
         * that should stay, since a null clears it.
         */
        @SqlUpdate("update t_mall_stocks set image1_url = :img1, image2_url = :img2, image3_url = :img3, image4_url = :img4, image5_url = :img5 where sku = :sku")
        int updateStockItemImages(@Bind("sku") String sku,
                                  @Bind("img1") String img1,
                                  @Bind("img2") String img2,
                                  @Bind("img3") String img3,
                                  @Bind("img4") String img4,
                                  @Bind("img5") String img5);
    }
}
