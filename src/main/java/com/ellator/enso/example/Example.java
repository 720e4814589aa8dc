/*
 * Runs one pass through the trace, bonus and mall services, all on one MariaDB data source, and
 * prints each result. The steps must run in this order: the bonus account id returned by
 * registration is used for both balance changes and again to build the stock item's SKU.
 */
package com.ellator.enso.example;

import com.ellator.enso.service.bonus.BonusManagement;
import com.ellator.enso.service.mall.MallManagement;
import com.ellator.enso.service.mall.json.InStockItem;
import com.ellator.enso.service.trace.TraceManagement;

import java.sql.SQLException;
import java.time.LocalDate;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Runs a few calls of the services against the database named by ENSO_DB_URL, loaded with
 * schema.sql, and prints what comes back.
 */
public class Example
{
    public static void main(String[] args) throws SQLException
    {
        // When ENSO_DB_URL is unset this falls back to a local database, with the user and
        // password given as query parameters of the JDBC URL.
        String url = System.getenv().getOrDefault("ENSO_DB_URL",
            "jdbc:mariadb://localhost:3306/enso?user=enso&password=enso");
        MariaDbDataSource dataSource = new MariaDbDataSource(url);

        TraceManagement traces = new TraceManagement(dataSource);
        traces.createAccessTrace("S001", "127.0.0.1", "example", "/index", "home", "200", "web");
        // The count uses the same user, path and status as the trace written just above,
        // restricted to today's date.
        System.out.println("traces of S001 today: "
            + traces.getDailyAccessTraceCount("S001", "/index", "200", LocalDate.now()));

        BonusManagement bonus = new BonusManagement(dataSource);
        int account = bonus.registerUserBonusAccount("S001", "积分");
        // The earning must come first: on a fresh account, spending 30 would be an overdraft,
        // which the tests expect to be refused with null. Earning 100 and then spending 30 gives a
        // balance of 70.
        bonus.changeBonusAccount(account, "EARNING", 100, "签到", "example");
        bonus.changeBonusAccount(account, "SPENDING", 30, "兑换", "example");
        System.out.println("balance of account " + account + ": " + bonus.getAccount(account).balance);

        MallManagement mall = new MallManagement(dataSource);
        InStockItem item = new InStockItem();
        // The SKU is built from the account id just registered, so it changes whenever that id
        // changes between runs.
        item.sku = "SKU-" + account;
        item.name = "笔记本";
        item.price = 30;
        item.amount = 5;
        mall.addStock(item);
        // consume is called with the SKU passed to addStock, so it acts on the stock just added.
        mall.consume(item.sku, 2);
        System.out.println("stock of " + item.sku + ": " + mall.lookupStockItem(item.sku).amount);
    }
}
