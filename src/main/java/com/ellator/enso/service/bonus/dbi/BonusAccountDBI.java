/*
 * Declares the JDBI SQL object for bonus accounts, plus the two row mappers its queries name. JDBI
 * builds the DAO implementation from the annotations. Writes go to the bonus_accounts and
 * bonus_account_users tables. Most reads go through the bonus_account_users_v view, which carries
 * user columns next to the account columns. Each select picks a mapper that copies columns by
 * name, either into BonusAccount or into the wider BonusAccount1.
 */
package com.ellator.enso.service.bonus.dbi;

import com.ellator.enso.service.bonus.json.BonusAccount;
import com.ellator.enso.service.bonus.json.BonusAccount1;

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

public interface BonusAccountDBI 
{
	public static interface DAO
	{
		/**
		 * Returns the generated id of the new row, which is the value later passed as accountId to
		 * createUserAccountBinding and as id to the other methods.
		 */
		@SqlUpdate("insert into bonus_accounts (type, status) values (:type, :status)")
		@GetGeneratedKeys
		public int createAccount(@Bind("type") String type, @Bind("status") String status);
		/**
		 * Returns the number of rows changed, so 0 means no account had that id.
		 */
		@SqlUpdate("update bonus_accounts set status = :status where id = :id")
		public int updateAccountStatus(@Bind("id") int id, @Bind("status") String status);
		/**
		 * Overwrites the balance with an absolute value rather than adding to it, so the caller
		 * must compute the new total first.
		 */
		@SqlUpdate("update bonus_accounts set balance = :balance where id = :id")
		public int updateAccountBalance(@Bind("id") int id, @Bind("balance") int balance);

		/**
		 * The Java parameter order (user, account) differs from the column order in the SQL; this
		 * still works because binding is by name.
		 */
		@SqlUpdate("insert into bonus_account_users (account_id, usernumber) values(:account, :user)")
		public void createUserAccountBinding(@Bind("user") String userNumber, @Bind("account") int accountId);
		
		/**
		 * Uses select * on the base table, so the table must have the id, type, status and balance
		 * columns that BonusAccountMapper reads.
		 */
		@SqlQuery("select * from bonus_accounts where id = :id")
		@Mapper(BonusAccountMapper.class)
		public com.ellator.enso.service.bonus.json.BonusAccount findAccountById(@Bind("id") int id);

		@SqlQuery("select id, type, status, balance from bonus_account_users_v where usernumber = :number")
		@Mapper(BonusAccountMapper.class)
		public List<com.ellator.enso.service.bonus.json.BonusAccount> listUserAccountsByUserNumber(@Bind("number") String userNumber);
		@SqlQuery("select id, type, status, balance from bonus_account_users_v where username = :name")
		@Mapper(BonusAccountMapper.class)
		public List<com.ellator.enso.service.bonus.json.BonusAccount> listUserAccountsByUserName(@Bind("name") String userName);
		/**
		 * Uses MySQL limit syntax, where the first value is the offset and the second the row
		 * count: from=20, count=10 returns rows 21 to 30. With no order by, which rows land on
		 * each page is up to the database.
		 */
		@SqlQuery("select id, type, status, balance from bonus_account_users_v where usernumber = :user limit :from, :count")
		@Mapper(BonusAccountMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusAccount> listPartialUserAccounts(@Bind("user") String userNumber, @Bind("from") int from, @Bind("count") int count);
		@SqlQuery("select id, type, status, balance from bonus_account_users_v where usernumber = :user and type = :type")
		@Mapper(BonusAccountMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusAccount> listUserAccounts(@Bind("user") String userNumber, @Bind("type") String type);
		@SqlQuery("select id, type, status, balance from bonus_account_users_v where usernumber = :user and type = :type limit :from, :count")
		@Mapper(BonusAccountMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusAccount> listPartialUserAccounts(@Bind("user") String userNumber, @Bind("type") String type, @Bind("from") int from, @Bind("count") int count);
		@SqlQuery("select id, type, status, balance from bonus_account_users_v where type = :type")
		@Mapper(BonusAccountMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusAccount> listAccounts(@Bind("type") String type);
		@SqlQuery("select id, type, status, balance from bonus_account_users_v where type = :type limit :from, :count")
		@Mapper(BonusAccountMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusAccount> listPartialAccounts(@Bind("type") String type, @Bind("from") int from, @Bind("count") int count);
		/**
		 * The between test includes both ends, so min=0 and max=100 matches balances 0 and 100; if
		 * min is greater than max, nothing matches.
		 */
		@SqlQuery("select * from bonus_accounts where balance between :min and :max")
		@Mapper(BonusAccountMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusAccount> listAccounts(@Bind("min") int min, @Bind("max") int max);
		@SqlQuery("select * from bonus_accounts where balance between :min and :max limit :from, :count")
		@Mapper(BonusAccountMapper.class)
		@Deprecated
		public List<com.ellator.enso.service.bonus.json.BonusAccount> listPartialAccounts(@Bind("min") int min, @Bind("max") int max, @Bind("from") int from, @Bind("count") int count);
		/**
		 * Because of the group by, a user number with no rows in the view yields no result row at
		 * all, not a row holding a null sum.
		 */
		@SqlQuery("select sum(balance) from bonus_account_users_v where usernumber = :user group by usernumber")
		@Deprecated
		public int countUserBalanceByUserNumber(@Bind("user") String userNumber);
		@SqlQuery("select sum(balance) from bonus_account_users_v where username = :name group by username")
		public int countUserBalanceByUserName(@Bind("name") String userName);
		@SqlQuery("select balance from bonus_account_users_v where id = :id")
		public int getAccountBalance(@Bind("id") int id);
			
		/**
		 * A null name or type turns its test into column = column, which drops that filter. For
		 * example, name=null, type="x", min=0, max=500 lists every user's "x" accounts with
		 * balances from 0 to 500, largest first. Rows whose own username or type is NULL never
		 * match, even with the filter dropped.
		 */
		@SqlQuery("select id, type, status, balance, username, user_type from bonus_account_users_v where username = coalesce(:name, username) and type = coalesce(:type, type) and balance between :min and :max order by balance desc")
		@Mapper(BonusAccount1Mapper.class)
		public List<com.ellator.enso.service.bonus.json.BonusAccount1> listExtendedUserAccounts(@Bind("name") String userName, @Bind("type") String type, @Bind("min") int min, @Bind("max") int max); 
		/**
		 * Same filters as listExtendedUserAccounts, paged by offset and count. Rows with equal
		 * balances have no fixed order among themselves, so they may shift between pages.
		 */
		@SqlQuery("select id, type, status, balance, username, user_type from bonus_account_users_v where username = coalesce(:name, username) and type = coalesce(:type, type) and balance between :min and :max order by balance desc limit :from, :count")
		@Mapper(BonusAccount1Mapper.class)
		public List<com.ellator.enso.service.bonus.json.BonusAccount1> listPartialExtendedUserAccounts(@Bind("name") String userName, @Bind("type") String type, @Bind("min") int min, @Bind("max") int max, @Bind("from") int from, @Bind("count") int count); 
	}
	
	/**
	 * Reads only four columns by name, so it works both for select * on bonus_accounts and for the
	 * view selects. A NULL balance or id comes back as 0 from getInt.
	 */
	public static class BonusAccountMapper implements ResultSetMapper<BonusAccount>
	{
		@Override
		public BonusAccount map(int index, ResultSet r, StatementContext ctx) throws SQLException
		{
			BonusAccount account = new BonusAccount();
			account.id = r.getInt("id");
			account.type = r.getString("type");
			account.status = r.getString("status");
			account.balance = r.getInt("balance");
			return account;
		}
	}

	/**
	 * Also reads username and user_type, so it can only serve queries that select those columns,
	 * as the two extended-account queries do.
	 */
	public static class BonusAccount1Mapper implements ResultSetMapper<BonusAccount1>
	{
		@Override
		public BonusAccount1 map(int index, ResultSet r, StatementContext ctx) throws SQLException
		{
			BonusAccount1 account = new BonusAccount1();
			account.id = r.getInt("id");
			account.type = r.getString("type");
			account.status = r.getString("status");
			account.balance = r.getInt("balance");
			account.userName = r.getString("username");
			account.userType = r.getString("user_type");
			return account;
		}
	}
}
