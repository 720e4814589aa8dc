/*
 * Tests BonusManagement with two students in school X. account() opens an account and, when the
 * balance is positive, credits it with one EARNING settlement, so each funded account starts with
 * exactly one settlement row. Balance changes return a settlement that carries the new balance.
 * The list checks compare orders and date ranges, and ageSettlement moves a settlement's
 * create_time back by whole days to give those ranges something to separate. Deprecated overloads
 * that take a type string such as ANY are checked alongside the Optional-based ones.
 */
package com.ellator.enso.service.bonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ellator.enso.DatabaseTest;
import com.ellator.enso.service.bonus.json.BonusAccount;
import com.ellator.enso.service.bonus.json.BonusAccount1;
import com.ellator.enso.service.bonus.json.BonusSettlement;
import com.ellator.enso.service.bonus.json.BonusSettlement1;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;

public class BonusManagementTest extends DatabaseTest
{
	/**
	 * JUnit builds a new instance for each test, so this is today's date at the start of each
	 * test. It anchors every date range below.
	 */
	private final LocalDate today = LocalDate.now();
	private BonusManagement bonus;

	@Before
	public void registerStudents()
	{
		student("S1", "张三", "A", "X", "3");
		student("S2", "李四", "A", "X", "3");
		bonus = new BonusManagement(dataSource);
	}

	private int account(String user, String type, int balance)
	{
		int id = bonus.registerUserBonusAccount(user, type);
		// A zero balance opens the account with no settlement, which keeps the settlement counts
		// exact.
		if (balance > 0)
			bonus.changeBonusAccount(id, "EARNING", balance, "签到", "");
		return id;
	}

	private void ageSettlement(int id, int days)
	{
		// Only create_time moves. Ids keep their insertion order, so date filters can be checked
		// separately from id order.
		db.execute("update bonus_settlements set create_time = create_time - interval ? day where id = ?", days, id);
	}

	@Test
	public void opensAccountBoundToUser()
	{
		int id = bonus.registerUserBonusAccount("S1", "积分");

		BonusAccount account = bonus.getAccount(id);
		assertEquals("积分", account.type);
		assertEquals("正常", account.status);
		assertEquals(0, account.balance);
		// The account is tied to its user through a row in bonus_account_users.
		assertEquals(1, count("select count(*) from bonus_account_users where account_id = ? and usernumber = 'S1'", id));
	}

	@Test
	public void earnsAndSpendsWithSettlementRecords()
	{
		int id = bonus.registerUserBonusAccount("S1", "积分");

		BonusSettlement earned = bonus.changeBonusAccount(id, "EARNING", 100, "签到", "每日");
		BonusSettlement spent = bonus.changeBonusAccount(id, "SPENDING", 30, "兑换", "笔记本");

		assertEquals(100, earned.balance);
		// 100 - 30 = 70. accountAmount holds the amount of the change, 30, not the balance.
		assertEquals(70, spent.balance);
		assertEquals(30, spent.accountAmount);
		assertEquals("SPENDING", spent.accountType);
		assertEquals(id, spent.accountId);
		assertEquals(70, bonus.getAccount(id).balance);
		assertEquals(2, count("select count(*) from bonus_settlements where account_id = ?", id));
	}

	@Test
	public void refusesOverdraftAndUnknownAccountButSpendsToZero()
	{
		int id = account("S1", "积分", 50);

		// 51 exceeds the balance of 50, and id + 1 is not an account. Both return null, leave the
		// balance at 50, and write no settlement beyond the initial credit.
		assertNull(bonus.changeBonusAccount(id, "SPENDING", 51, "兑换", ""));
		assertNull(bonus.changeBonusAccount(id + 1, "EARNING", 10, "签到", ""));
		assertEquals(50, bonus.getAccount(id).balance);
		assertEquals(1, count("select count(*) from bonus_settlements"));

		// Spending exactly the balance is allowed and leaves 0.
		assertEquals(0, bonus.changeBonusAccount(id, "SPENDING", 50, "兑换", "").balance);
		assertEquals(0, bonus.getAccount(id).balance);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void readsAccountAndBalances()
	{
		int a1 = account("S1", "积分", 100);
		account("S1", "奖励", 50);
		account("S2", "积分", 10);

		assertEquals(100, bonus.getAccount(a1).balance);
		assertEquals(100, bonus.checkAccountBalance(a1));
		assertEquals(100, bonus.getAccountBalance(a1));
		// checkUserBalance takes the login name and getUserBalance the user number. Both sum S1's
		// two accounts, 100 + 50 = 150. Unknown users and accounts give 0.
		assertEquals(150, bonus.checkUserBalance("loginS1"));
		assertEquals(150, bonus.getUserBalance("S1"));
		assertEquals(0, bonus.checkUserBalance("nobody"));
		assertEquals(0, bonus.getUserBalance("S9"));
		assertEquals(0, bonus.checkAccountBalance(a1 + 100));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void listsAccountsOfUserByTypeAndBalance()
	{
		int a1 = account("S1", "积分", 100);
		int a2 = account("S1", "奖励", 50);
		int a3 = account("S2", "积分", 10);

		assertEquals(Arrays.asList(a1, a2), ids(bonus.getUserAccounts("S1"), r -> r.id));
		assertEquals(Arrays.asList(a2), ids(bonus.getUserAccounts("S1", "奖励"), r -> r.id));
		// The paged overloads take the page number and then the page size, so page 2 with a size
		// of 1 is S1's second account, a2.
		assertEquals(Arrays.asList(a2), ids(bonus.getUserAccounts("S1", 2, 1), r -> r.id));
		assertEquals(Arrays.asList(a1), ids(bonus.getUserAccounts("S1", "积分", 1, 5), r -> r.id));
		assertEquals(Arrays.asList(a1, a3), ids(bonus.getAccounts("积分"), r -> r.id));
		assertEquals(Arrays.asList(a3), ids(bonus.getAccounts("积分", 2, 1), r -> r.id));
		// The balance bounds are inclusive: 10 and 50 match, and 100 does not.
		assertEquals(Arrays.asList(a2, a3), ids(bonus.getAccounts(10, 50), r -> r.id));
		assertEquals(Arrays.asList(a3), ids(bonus.getAccounts(10, 50, 2, 1), r -> r.id));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void listsSettlementsOfAccountAndUser()
	{
		int a1 = account("S1", "积分", 100);
		int s2 = bonus.changeBonusAccount(a1, "SPENDING", 30, "兑换", "").id;
		int s3 = bonus.changeBonusAccount(a1, "EARNING", 5, "签到", "").id;
		// account() made the initial credit just before s2, so the test takes its id to be s2 - 1.
		int s1 = s2 - 1;
		account("S2", "积分", 10);
		// s1 is now three days old; s2 and s3 stay at today.
		ageSettlement(s1, 3);
		Optional<LocalDate> lastTwoDays = Optional.of(today.minusDays(2));

		// Settlements come back newest first, and page 2 with a size of 2 holds only the oldest,
		// s1.
		assertEquals(Arrays.asList(s3, s2, s1), ids(bonus.getAccountSettlements(a1, 1, 10), r -> r.id));
		assertEquals(Arrays.asList(s1), ids(bonus.getAccountSettlements(a1, 2, 2), r -> r.id));
		// From two days ago with no end date, EARNING matches only s3, because s1 is three days
		// old.
		assertEquals(Arrays.asList(s3), ids(bonus.getAccountSettlements(a1, Optional.of("EARNING"),
				lastTwoDays, Optional.empty(), 1, 10), r -> r.id));
		assertEquals(Arrays.asList(s3, s2), ids(bonus.getAccountSettlements(a1, Optional.empty(),
				lastTwoDays, Optional.of(today), 1, 10), r -> r.id));
		assertEquals(3, bonus.getAccountSettlements(a1, "ANY", 1, 10).size());
		assertEquals(Arrays.asList(s2), ids(bonus.getAccountSettlements(a1, "SPENDING", 1, 10), r -> r.id));
		assertEquals(2, bonus.getAccountSettlements(a1, "ANY", today.minusDays(2), today, 1, 10).size());
		// Date ranges include both ends: a range from three days ago to three days ago catches s1
		// alone.
		assertEquals(Arrays.asList(s1), ids(bonus.getAccountSettlements(a1, "EARNING", today.minusDays(3), today.minusDays(3), 1, 10), r -> r.id));
		assertEquals(3, bonus.getUserSettlements("S1", "ANY", 1, 10).size());
		assertEquals(Arrays.asList(s2), ids(bonus.getUserSettlements("S1", "SPENDING", 1, 10), r -> r.id));
		assertEquals(2, bonus.getUserSettlements("S1", "ANY", today.minusDays(2), today, 1, 10).size());
		assertEquals(Arrays.asList(s3), ids(bonus.getUserSettlements("S1", "EARNING", today, today, 1, 10), r -> r.id));
	}

	@Test
	public void searchesUserAccountsByNameTypeAndBalance()
	{
		int a1 = account("S1", "积分", 100);
		int a2 = account("S1", "奖励", 50);
		int a3 = account("S2", "积分", 10);

		// Filters by login name, account type and a balance range. Each empty Optional drops its
		// filter, and each row carries the user's type.
		List<BonusAccount1> s1 = bonus.searchUserAccount(Optional.of("loginS1"), Optional.empty(),
				Optional.empty(), Optional.empty());
		assertEquals(Arrays.asList(a1, a2), ids(s1, r -> r.id));
		assertEquals("student", s1.get(0).userType);
		assertEquals(Arrays.asList(a1, a3), ids(bonus.searchUserAccount(Optional.empty(), Optional.of("积分"),
				Optional.empty(), Optional.empty()), r -> r.id));
		assertEquals(Arrays.asList(a2, a3), ids(bonus.searchUserAccount(Optional.empty(), Optional.empty(),
				Optional.of(10), Optional.of(50)), r -> r.id));
		assertEquals(Arrays.asList(a2), ids(bonus.searchUserAccount(Optional.empty(), Optional.empty(),
				Optional.empty(), Optional.empty(), 2, 1), r -> r.id));
	}

	@Test
	public void searchesUserSettlementsByNameTitleAndDays()
	{
		int a1 = account("S1", "积分", 100);
		int s2 = bonus.changeBonusAccount(a1, "SPENDING", 30, "兑换", "").id;
		// S2's account is opened at zero, so s3 is its only settlement.
		int s3 = bonus.changeBonusAccount(account("S2", "积分", 0), "EARNING", 5, "签到", "").id;
		int s1 = s2 - 1;
		ageSettlement(s1, 3);
		// s1 is three days old, s2 one day old and s3 from today.
		ageSettlement(s2, 1);

		List<BonusSettlement1> byName = bonus.searchUserSettlements(Optional.of("loginS1"), Optional.empty(),
				Optional.empty(), 1, 10);
		// Results are newest first, so s2 comes before s1. The username field carries the login
		// name.
		assertEquals(Arrays.asList(s2, s1), ids(byName, r -> r.id));
		assertEquals("loginS1", byName.get(0).username);
		assertEquals(Arrays.asList(s3, s1), ids(bonus.searchUserSettlements(Optional.empty(), Optional.of("签到"),
				Optional.empty(), 1, 10), r -> r.id));
		// With a single date, only settlements from that day match, which is s2 alone.
		assertEquals(Arrays.asList(s2), ids(bonus.searchUserSettlements(Optional.empty(), Optional.empty(),
				Optional.of(today.minusDays(1)), 1, 10), r -> r.id));
		assertEquals(Arrays.asList(s2, s1), ids(bonus.searchUserSettlements(Optional.empty(), Optional.empty(),
				Optional.of(today.minusDays(3)), Optional.of(today.minusDays(1)), 1, 10), r -> r.id));
		// A start date with an empty end matches everything from that day on, which is s3 and s2.
		assertEquals(Arrays.asList(s3, s2), ids(bonus.searchUserSettlements(Optional.empty(), Optional.empty(),
				Optional.of(today.minusDays(1)), Optional.empty(), 1, 10), r -> r.id));
	}
}
