/*
 * Declares the JDBI SQL object for bonus settlement records, plus the two row mappers its queries
 * name. Settlements are inserted into bonus_settlements. Each insert records an account, an
 * account type, an amount, the resulting balance, a title and a comment. Reads come either from
 * that table or from the bonus_settlement_users_v view, which adds a username column. Queries on
 * the table use BonusSettlementMapper. Queries on the view may also use BonusSettlement1Mapper to
 * keep the username. Newer queries sort by id descending and page with MySQL's offset-and-count
 * limit.
 */
package com.ellator.enso.service.bonus.dbi;

import com.ellator.enso.service.bonus.json.BonusSettlement;
import com.ellator.enso.service.bonus.json.BonusSettlement1;
import com.ellator.enso.util.DateTimes;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.GetGeneratedKeys;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class BonusSettlementDBI 
{
	/**
	 * JDBI builds this interface's implementation. Overloads share names and differ in their
	 * parameter lists, so adding one with the same parameter types would not compile.
	 */
	public static interface DAO
	{
		/**
		 * Returns a single mapped row. The select * must supply every column BonusSettlementMapper
		 * reads, including create_time.
		 */
		@SqlQuery("select * from bonus_settlements where id = :id")
		@Mapper(BonusSettlementMapper.class)
		public com.ellator.enso.service.bonus.json.BonusSettlement findSettlementsById(@Bind("id") int id);
		
		/**
		 * The limit takes the offset first and the row count second: from=0, count=20 gives the
		 * first twenty rows. There is no order by, so page contents are not ordered.
		 */
		@SqlQuery("select * from bonus_settlements where account_id = :account limit :from, :count")
		@Mapper(BonusSettlementMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusSettlement> listAccountSettlements(@Bind("account") int account, @Bind("from") int from, @Bind("count") int count);
		@SqlQuery("select * from bonus_settlements where account_id = :account and account_type = :type limit :from, :count")
		@Mapper(BonusSettlementMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusSettlement> listAccountSettlements(@Bind("account") int account, @Bind("type") String type, @Bind("from") int from, @Bind("count") int count);
		/**
		 * The date() call drops the time of day before the comparison. Setting begin and end to
		 * the same day therefore matches every settlement created at any time on that day.
		 */
		@SqlQuery("select * from bonus_settlements where account_id = :account and date(create_time) between :begin and :end limit :from, :count")
		@Mapper(BonusSettlementMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusSettlement> listAccountSettlements(@Bind("account") int account, @Bind("begin") Date fromTime, @Bind("end") Date toTime, @Bind("from") int from, @Bind("count") int count);
		@SqlQuery("select * from bonus_settlements where account_id = :account and account_type = :type and date(create_time) between :begin and :end limit :from, :count")
		@Mapper(BonusSettlementMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusSettlement> listAccountSettlements(@Bind("account") int account, @Bind("type") String type, @Bind("begin") Date fromTime, @Bind("end") Date toTime, @Bind("from") int from, @Bind("count") int count);
		/**
		 * Queries the user view but maps with BonusSettlementMapper, so the view's username column
		 * is read by nothing and lost.
		 */
		@SqlQuery("select * from bonus_settlement_users_v where usernumber = :user limit :from, :count")
		@Mapper(BonusSettlementMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusSettlement> listUserSettlements(@Bind("user") String userNumber, @Bind("from") int from, @Bind("count") int count);
		@SqlQuery("select * from bonus_settlement_users_v where usernumber = :user and account_type = :type limit :from, :count")
		@Mapper(BonusSettlementMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusSettlement> listUserSettlements(@Bind("user") String userNumber, @Bind("type") String type, @Bind("from") int from, @Bind("count") int count);
		@SqlQuery("select * from bonus_settlement_users_v where usernumber = :user and date(create_time) between :begin and :end limit :from, :count")
		@Mapper(BonusSettlementMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusSettlement> listUserSettlements(@Bind("user") String userNumber, @Bind("begin") Date fromTime, @Bind("end") Date toTime, @Bind("from") int from, @Bind("count") int count);
		@SqlQuery("select * from bonus_settlement_users_v where usernumber = :user and account_type = :type and date(create_time) between :begin and :end limit :from, :count")
		@Mapper(BonusSettlementMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusSettlement> listUserSettlements(@Bind("user") String userNumber, @Bind("type") String type, @Bind("begin") Date fromTime, @Bind("end") Date toTime, @Bind("from") int from, @Bind("count") int count);
		/**
		 * Orders by id descending, so with generated ids the most recently inserted settlements
		 * come first. This variant returns every matching row with no paging.
		 */
		@SqlQuery("select * from bonus_settlements where account_id = :account and date(create_time) between :begin and :end order by id desc")
		@Mapper(BonusSettlementMapper.class)
		public List<com.ellator.enso.service.bonus.json.BonusSettlement> listAccountSettlements(@Bind("account") int account, @Bind("begin") Date fromTime, @Bind("end") Date toTime);
		@SqlQuery("select * from bonus_settlements where account_id = :account and account_type = :type and date(create_time) between :begin and :end order by id desc")
		@Mapper(BonusSettlementMapper.class)
		public List<com.ellator.enso.service.bonus.json.BonusSettlement> listAccountSettlements(@Bind("account") int account, @Bind("type") String type, @Bind("begin") Date fromTime, @Bind("end") Date toTime);
		/**
		 * Pages the account's whole history newest first: from=10, count=10 skips the ten latest
		 * settlements and returns the next ten.
		 */
		@SqlQuery("select * from bonus_settlements where account_id = :account order by id desc limit :from, :count")
		@Mapper(BonusSettlementMapper.class)
		public List<com.ellator.enso.service.bonus.json.BonusSettlement> listPartialAccountSettlements(@Bind("account") int account, @Bind("from") int from, @Bind("count") int count);
		@SqlQuery("select * from bonus_settlements where account_id = :account and date(create_time) between :begin and :end order by id desc limit :from, :count")
		@Mapper(BonusSettlementMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusSettlement> listPartialAccountSettlements(@Bind("account") int account, @Bind("begin") Date fromTime, @Bind("end") Date toTime, @Bind("from") int from, @Bind("count") int count);
		/**
		 * Binding type as null makes the test account_type = account_type, which keeps all types
		 * except rows whose account_type is NULL. This one method therefore covers both the typed
		 * and the untyped cases.
		 */
		@SqlQuery("select * from bonus_settlements where account_id = :account and account_type = coalesce(:type, account_type) and date(create_time) between :begin and :end order by id desc limit :from, :count")
		@Mapper(BonusSettlementMapper.class)
		public List<com.ellator.enso.service.bonus.json.BonusSettlement> listPartialAccountSettlements(@Bind("account") int account, @Bind("type") String type, @Bind("begin") Date fromTime, @Bind("end") Date toTime, @Bind("from") int from, @Bind("count") int count);
		/**
		 * Uses BonusSettlement1Mapper because the view supplies the username column that mapper
		 * reads.
		 */
		@SqlQuery("select * from bonus_settlement_users_v where date(create_time) between :begin and :end order by id desc limit :from, :count")
		@Mapper(BonusSettlement1Mapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusSettlement1> listPartialUserSettlements(@Bind("begin") Date fromTime, @Bind("end") Date toTime, @Bind("from") int from, @Bind("count") int count);
		/**
		 * The name and title filters are each optional through coalesce. For example, name=null
		 * and title="t" returns every user's settlements titled "t" in the date range, newest
		 * first, a page of count rows starting at offset from.
		 */
		@SqlQuery("select * from bonus_settlement_users_v where username = coalesce(:name, username) and title = coalesce(:title, title) and date(create_time) between :begin and :end order by id desc limit :from, :count")
		@Mapper(BonusSettlement1Mapper.class)
		public List<com.ellator.enso.service.bonus.json.BonusSettlement1> listPartialUserSettlements(@Bind("name") String userName, @Bind("title") String title, @Bind("begin") Date fromTime, @Bind("end") Date toTime, @Bind("from") int from, @Bind("count") int count);
		@SqlQuery("select * from bonus_settlement_users_v where username = :name and date(create_time) between :begin and :end order by id desc limit :from, :count")
		@Mapper(BonusSettlement1Mapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusSettlement1> listPartialUserSettlementsByUsername(@Bind("name") String userName, @Bind("begin") Date fromTime, @Bind("end") Date toTime, @Bind("from") int from, @Bind("count") int count);
		@SqlQuery("select * from bonus_settlement_users_v where title = :title and date(create_time) between :begin and :end order by id desc limit :from, :count")
		@Mapper(BonusSettlement1Mapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusSettlement1> listPartialUserSettlementsByTitle(@Bind("title") String title, @Bind("begin") Date fromTime, @Bind("end") Date toTime, @Bind("from") int from, @Bind("count") int count);

		/**
		 * Returns the generated id of the new row. Amount and balance are stored exactly as
		 * passed; nothing here changes bonus_accounts.balance. That needs a separate
		 * updateAccountBalance call, so the two values agree only if the caller makes both writes.
		 * create_time is not supplied by this insert, yet both mappers read it.
		 */
		@SqlUpdate("insert into bonus_settlements (account_id, account_type, account_amount, balance, title, comment) values (:account, :type, :amount, :balance, :title, :comment)")
		@GetGeneratedKeys
		public int insertAccountSettlement(@Bind("account") int account, @Bind("type") String type, @Bind("amount") int amount, @Bind("balance") int balance, @Bind("title") String title, @Bind("comment") String comment);
	}

	/**
	 * Builds one BonusSettlement per row. It reads columns by name, so it serves both select * on
	 * bonus_settlements and select * on the user view.
	 */
	public static class BonusSettlementMapper implements ResultSetMapper<BonusSettlement>
	{
		@Override
		public BonusSettlement map(int index, ResultSet r, StatementContext ctx) throws SQLException
		{
			BonusSettlement settlement = new BonusSettlement();
			settlement.id = r.getInt("id");
			settlement.accountId = r.getInt("account_id");
			// The SQL timestamp is turned into a value by DateTimes.formatSQLTimestamp before it
			// is stored, so createTime does not hold the raw Timestamp.
			settlement.createTime = DateTimes.formatSQLTimestamp(r.getTimestamp("create_time"), false);
			settlement.accountType = r.getString("account_type");
			settlement.accountAmount = r.getInt("account_amount");
			settlement.balance = r.getInt("balance");
			settlement.title = r.getString("title");
			settlement.comment = r.getString("comment");
			return settlement;
		}
	}
	
	/**
	 * Same column copying as BonusSettlementMapper, plus username. It only works on queries
	 * against bonus_settlement_users_v, since the base table's select * is not shown to return
	 * that column.
	 */
	public static class BonusSettlement1Mapper implements ResultSetMapper<BonusSettlement1>
	{
		@Override
		public BonusSettlement1 map(int index, ResultSet r, StatementContext ctx) throws SQLException
		{
			BonusSettlement1 settlement = new BonusSettlement1();
			settlement.id = r.getInt("id");
			settlement.accountId = r.getInt("account_id");
			settlement.createTime = DateTimes.formatSQLTimestamp(r.getTimestamp("create_time"), false);
			settlement.accountType = r.getString("account_type");
			settlement.accountAmount = r.getInt("account_amount");
			settlement.balance = r.getInt("balance");
			settlement.title = r.getString("title");
			settlement.comment = r.getString("comment");
			settlement.username = r.getString("username");
			return settlement;
		}
	}
}
