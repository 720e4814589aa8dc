/*
 * Service methods over a JDBI `DBI` built from a `DataSource`, covering bonus accounts, their
 * settlement history and balance changes. Each public method opens its own `Handle` in
 * try-with-resources and either attaches `BonusAccountDBI.DAO` or `BonusSettlementDBI.DAO` or runs
 * SQL directly. The handle closes when the method returns, so no connection or transaction spans
 * two calls. Paged methods turn a 1-based page number and page size into an offset and row count
 * for the DAO. `changeBonusAccount` is the only multi-statement write with checks: it locks the
 * account row, inserts a settlement carrying the new balance, updates the account, commits, then
 * reads the settlement back.
 */
package com.ellator.enso.service.bonus;

import com.ellator.enso.service.bonus.dbi.BonusAccountDBI;
import com.ellator.enso.service.bonus.dbi.BonusSettlementDBI;
import com.ellator.enso.service.bonus.json.BonusAccount;
import com.ellator.enso.service.bonus.json.BonusAccount1;
import com.ellator.enso.service.bonus.json.BonusSettlement;
import com.ellator.enso.service.bonus.json.BonusSettlement1;
import com.ellator.enso.util.DateTimes;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.Update;

public class BonusManagement {
	/**
	 * Only state held by the service; every call opens and closes its own handle from it, so
	 * instances can be shared across threads without per-call setup.
	 */
	private final DBI database;

	public BonusManagement(DataSource db) {
		database = new DBI(db);
	}

	public BonusAccount getAccount(int accountId){
	  // The attached DAO runs its queries on this handle, so it is only usable inside the try
	  // block.
	  try(Handle h = database.open()){
		  BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
		  return dao.findAccountById(accountId);
	  }	
	}
	
	@Deprecated
	public List<BonusAccount> getAccounts(String type){
		  try(Handle h = database.open()){
			  BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
			  return dao.listAccounts(type);
		  }		
	}

	@Deprecated
	public List<BonusAccount> getAccounts(int min, int max){
		  try(Handle h = database.open()){
			  BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
			  return dao.listAccounts(min, max);
			}		
	}

	/* account list (conditioned) */
	public List<BonusAccount> getUserAccounts(String user)
	{
		try (Handle h = database.open()){
			BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
			return dao.listUserAccountsByUserNumber(user);
		}
	}
	
	@Deprecated
	public List<BonusAccount> getUserAccounts(String user, String type)
	{
		try (Handle h = database.open()){
			BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
			return dao.listUserAccounts(user, type);
		}
	}
	
	/* paginated account list */
	@Deprecated
	public  List<BonusAccount> getAccounts(String type, int page_num, int page_size)
	{
		try (Handle h = database.open()){
			// The page number is 1-based: page 3 with size 20 gives offset 40 and count 20, i.e.
			// rows 41 to 60. A page number of 0 or less gives a negative offset, and very large
			// products overflow int.
			int index = (page_num-1)*page_size;
			int cnt = page_size;
			BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
			return dao.listPartialAccounts(type, index, cnt);
		}
	}
	
	/* paginated account list (conditioned) */
	@Deprecated
	public List<BonusAccount> getAccounts(int min, int max, int page_num, int page_size)
	{
		try (Handle h = database.open()){
			int index = (page_num-1)*page_size;
			int cnt = page_size;
			BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
			return dao.listPartialAccounts(min, max, index, cnt);
		}
	}

	@Deprecated
	public List<BonusAccount> getUserAccounts(String user, int page_num, int page_size){
		try (Handle h = database.open()){
			int index = (page_num-1)*page_size;
			int cnt = page_size;
			BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
			return dao.listPartialUserAccounts(user, index, cnt);
		}
	}
	
	@Deprecated
	public List<BonusAccount> getUserAccounts(String user, String type, int page_num, int page_size)
	{
		try (Handle h = database.open()){
			int index = (page_num-1)*page_size;
			int cnt = page_size;
			BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);

			return dao.listPartialUserAccounts(user, type, index, cnt);
		}
	}
	
	@Deprecated
	public int getUserBalance(String user)
	{
		try (Handle h = database.open()){
			BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
			return dao.countUserBalanceByUserNumber(user);
		}
	}
	
	@Deprecated
	public int getAccountBalance(int account_id)
	{
		try (Handle h = database.open()){
			BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
			return dao.getAccountBalance(account_id);
		}
	}

	@Deprecated
	public List<BonusSettlement> getUserSettlements(String user, String type, int page_num, int page_size){
		try (Handle h = database.open()){
			BonusSettlementDBI.DAO dao = h.attach(BonusSettlementDBI.DAO.class);
			int index = (page_num-1)*page_size;
			int cnt = page_size;
			// The literal "ANY" selects the DAO overload without a type filter; any other string
			// is passed as the type filter. A null type throws NullPointerException because
			// `equals` is called on it.
			List<BonusSettlement> rs = type.equals("ANY") ?
							   dao.listUserSettlements(user, index, cnt) :
							   dao.listUserSettlements(user, type, index, cnt);
			return rs;
		}	
	}

	@Deprecated
	public List<BonusSettlement> getUserSettlements(String user, String type, LocalDate begin, LocalDate end, int page_num, int page_size){
		try (Handle h = database.open()){
			BonusSettlementDBI.DAO dao = h.attach(BonusSettlementDBI.DAO.class);
			int index = (page_num-1)*page_size;
			int cnt = page_size;		
			Date b = DateTimes.toSQLDate(begin);
			Date e = DateTimes.toSQLDate(end);
			List<BonusSettlement> rs = type.equals("ANY") ?
							   dao.listUserSettlements(user, b, e, index, cnt) :
							   dao.listUserSettlements(user, type, b, e, index, cnt);
			return rs;
		}	
	}
	@Deprecated
	public List<BonusSettlement> getAccountSettlements(int id, String type, int page_num, int page_size){
		try (Handle h = database.open()){
			BonusSettlementDBI.DAO dao = h.attach(BonusSettlementDBI.DAO.class);
			int index = (page_num-1)*page_size;
			int cnt = page_size;
			List<BonusSettlement> rs = type.equals("ANY") ?
							    dao.listAccountSettlements(id, index, cnt) :
							    dao.listAccountSettlements(id, type, index, cnt);
			return rs;
		}	
	}	

	@Deprecated
	public List<BonusSettlement> getAccountSettlements(int id, String type, LocalDate begin, LocalDate end, int page_num, int page_size){
		try (Handle h = database.open()){
			BonusSettlementDBI.DAO dao = h.attach(BonusSettlementDBI.DAO.class);
			int index = (page_num-1)*page_size;
			int cnt = page_size;		
			Date b = DateTimes.toSQLDate(begin);
			Date e = DateTimes.toSQLDate(end);
			List<BonusSettlement> rs = type.equals("ANY") ?
							   dao.listAccountSettlements(id, b, e, index, cnt) :
							   dao.listAccountSettlements(id, type, b, e, index, cnt);
			return rs;
		}	
	}
	
	public int registerUserBonusAccount(String user, String type){
		try (Handle h = database.open()){
			BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
			// Both inserts run in one transaction, so the account and its user binding are
			// committed together. An exception from either DAO call skips the commit.
			h.begin();
			// The new account id returned by the insert is what links the binding row to this
			// account.
			int account_id = dao.createAccount(type, "正常");
			dao.createUserAccountBinding(user, account_id);
			h.commit();
			return account_id;
		}
	}

	public BonusSettlement changeBonusAccount(int account_id, String type, int amount,
										String title, String comment){
		try (Handle h = database.open()){
			h.begin();
			
			// `for update` locks the account row until commit or rollback. Concurrent changes to
			// the same account therefore wait here and never read a stale balance.
			List<Map<String, Object>> rs = 
					  h.select("select * from bonus_accounts where id = :id for update",
							   account_id);
			// An unknown account id rolls back and yields null rather than an exception.
			if(rs.isEmpty())
			{
				h.rollback();
				return null;
			}

			// A missing balance key counts as 0. The cast requires the driver to return the column
			// as an Integer.
			int balance = (int)rs.get(0).getOrDefault("balance", 0);
			// "SPENDING" subtracts the amount and every other type adds it. For example, balance
			// 100 with SPENDING 30 gives 70, while SPENDING 150 gives -50 and is rejected below.
			if(type.equals("SPENDING"))
				balance -= amount;
			else
				balance += amount;
			
			// The negative-balance check applies only to SPENDING. Rolling back releases the row
			// lock before returning null.
			if(type.equals("SPENDING") && balance < 0)
			{
				h.rollback();
				return null;
			}
			
			// Each settlement row stores the balance after this change, so the settlement history
			// carries a running balance.
			Update u = h
			.createStatement("insert into bonus_settlements (account_id, "
					+ "account_type, account_amount, balance, title, comment) "
					+ "values (:acc_id, :acc_type, :acc_amount, :balance, :title, :comment)")
			.bind("acc_id", account_id)
			.bind("acc_type", type)
			.bind("acc_amount", amount)
			.bind("balance", balance)
			.bind("title", title)
			.bind("comment", comment);
			
			// The generated-key map holds the new settlement id. An empty or absent map aborts the
			// whole change, so no account update happens without a settlement row.
			Map<String, Object> gk = u.executeAndReturnGeneratedKeys().first();
			if(gk == null || gk.isEmpty())
			{
				h.rollback();
				return null;
			}

			// The account is set to the same computed balance written into the settlement.
			// Anything other than exactly one updated row rolls back both writes.
			int updates = 
			h.createStatement("update bonus_accounts set "
							+ "balance = :balance where id = :id")
			 .bind("id", account_id)
			 .bind("balance", balance)
			 .execute();
			
			if(updates != 1)
			{
				h.rollback();
				return null;
			}
			
			// The commit releases the row lock. The read-back below runs after it, outside the
			// transaction.
			h.commit();
			
			// Takes the first value in the generated-key map as the id. It must be a Long,
			// otherwise the cast throws ClassCastException after the change is already committed.
			int id = ((Long)gk.values().iterator().next()).intValue();

			// Re-reading the row picks up columns the insert did not set, such as `create_time`.
			rs = h.select("select * from bonus_settlements where id = ?",
							   id); 
			return map_bonus_settlement(rs.get(0));
		}
	}
	
	/**
	 * Converts one raw column map into a `BonusSettlement`. The casts require the driver to return
	 * ids and amounts as Integer, `create_time` as Timestamp and text columns as String.
	 */
	private BonusSettlement map_bonus_settlement( Map<String, Object>  o){
		BonusSettlement s = new BonusSettlement();
		s.id = (int)o.get("id");
		s.accountId = (int)o.get("account_id");
		s.createTime = DateTimes.formatSQLTimestamp((Timestamp)o.get("create_time"), false);
		s.accountType = (String)o.get("account_type");
		s.accountAmount = (int)o.get("account_amount");
		s.balance = (int)o.get("balance");
		s.title = (String)o.get("title");
		s.comment = (String)o.get("comment");
		return s;	
	}
	
	public int checkUserBalance(String username){
	  try(Handle h = database.open()){
		  BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
		  // Looks the user up by user name, whereas `getUserBalance` goes through the DAO's lookup
		  // by user number.
		  return dao.countUserBalanceByUserName(username);
	  }
	}

	public int checkAccountBalance(int accountId){
	  try(Handle h = database.open()){
		  BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
		  return dao.getAccountBalance(accountId);
	  }
	}

	public List<BonusSettlement> getAccountSettlements(int id, int page_num, int page_size){
		try (Handle h = database.open()){
			BonusSettlementDBI.DAO dao = h.attach(BonusSettlementDBI.DAO.class);
			int index = (page_num-1)*page_size;
			int cnt = page_size;			
			List<BonusSettlement> rs = dao.listPartialAccountSettlements(id, index, cnt);
			return rs;
		}	
	}
	
	public List<BonusSettlement> getAccountSettlements(int id,
													   Optional<String> type,
													   Optional<LocalDate> begin,
													   Optional<LocalDate> end,
													   int page_num, int page_size){
		try (Handle h = database.open()){
			BonusSettlementDBI.DAO dao = h.attach(BonusSettlementDBI.DAO.class);
			int index = (page_num-1)*page_size;
			int cnt = page_size;	
			// A missing begin defaults to the fixed earliest date and a missing end to today, so
			// an unbounded search still passes concrete dates. A missing type is passed as null,
			// and the DAO's SQL decides what null means.
			Date b = DateTimes.toSQLDate(begin.orElse(LocalDate.of(2000, 1, 1)));
			Date e = DateTimes.toSQLDate(end.orElse(LocalDate.now()));
			List<BonusSettlement> rs = dao.listPartialAccountSettlements(id, type.orElse(null),
												 b, e, index, cnt);
			return rs;
		}
	}
	
	public List<BonusAccount1> searchUserAccount(Optional<String> user_name,
												 Optional<String> type,
												 Optional<Integer> min_balance,
												 Optional<Integer> max_balance)
	{
		try (Handle h = database.open()){
			BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
			// Without bounds, the range is 0 up to Integer.MAX_VALUE. Name and type filters go to
			// the DAO as null when absent.
			int min = min_balance.orElse(0);
			int max = max_balance.orElse(Integer.MAX_VALUE);
			List<BonusAccount1> rs = 
						dao.listExtendedUserAccounts(user_name.orElse(null),
										   type.orElse(null),
										   min, max);
			return rs;
		}
	}
	
	public List<BonusAccount1> searchUserAccount(Optional<String> user_name,
												 Optional<String> type,
												 Optional<Integer> min_balance,
												 Optional<Integer> max_balance,
					   							 int page_num, int page_size)
	{
		try (Handle h = database.open()){
			BonusAccountDBI.DAO dao = h.attach(BonusAccountDBI.DAO.class);
			int min = min_balance.orElse(0);
			int max = max_balance.orElse(Integer.MAX_VALUE);
			// Same 1-based paging as the other methods. Page 2 with size 10 gives offset 10 and
			// count 10.
			int index = (page_num-1)*page_size;
			int cnt = page_size;
			List<BonusAccount1> rs = 
					dao.listPartialExtendedUserAccounts(user_name.orElse(null),
										   type.orElse(null),
										   min, max,
										   index,
										   cnt);
			return rs;
		}
	}

	/* a given date limits the search to that single day */
	public List<BonusSettlement1> searchUserSettlements(Optional<String> username,
														Optional<String> title,
														Optional<LocalDate> date,
														int page_num, int page_size){
		try (Handle h = database.open()){
			BonusSettlementDBI.DAO dao = h.attach(BonusSettlementDBI.DAO.class);
			int index = (page_num-1)*page_size;
			int cnt = page_size;
			// The same Optional feeds both bounds. When a date is given, begin and end are that
			// one day; when absent, the range runs from the fixed earliest date to today.
			Date db = DateTimes.toSQLDate(date.orElse(LocalDate.of(2000, 1, 1)));
			Date de = DateTimes.toSQLDate(date.orElse(LocalDate.now()));
			return dao.listPartialUserSettlements(username.orElse(null), title.orElse(null),
											      db, 
											      de, 
												  index, cnt);
		}
	}
	
	public List<BonusSettlement1> searchUserSettlements(Optional<String> username,
														Optional<String> title,
														Optional<LocalDate> dateBegin,
														Optional<LocalDate> dateEnd,
														int page_num, int page_size)	
	{
		try (Handle h = database.open()){
			BonusSettlementDBI.DAO dao = h.attach(BonusSettlementDBI.DAO.class);
			int index = (page_num-1)*page_size;
			int cnt = page_size;
			// Unlike the single-date overload, the two bounds are independent. Either one may be
			// absent and falls back to the fixed earliest date or to today.
			Date db = DateTimes.toSQLDate(dateBegin.orElse(LocalDate.of(2000, 1, 1)));
			Date de = DateTimes.toSQLDate(dateEnd.orElse(LocalDate.now()));
			return dao.listPartialUserSettlements(username.orElse(null), title.orElse(null),
											      db, 
											      de, 
												  index, cnt);
		}

	}

}
