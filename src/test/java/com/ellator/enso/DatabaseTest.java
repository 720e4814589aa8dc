/*
 * Base class for the database tests: before each test it connects to ENSO_DB_URL and replays
 * schema.sql statement by statement over one JDBI handle, and it closes that handle after the
 * test. Subclasses pass dataSource to the service under test and use db through helpers that
 * insert a student, collect row ids in order and read a single count.
 */
package com.ellator.enso;

import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.mariadb.jdbc.MariaDbDataSource;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

/**
 * Loads schema.sql afresh into the database named by ENSO_DB_URL before each test, and gives the
 * test a DataSource for the services and a handle of its own to set up and read rows.
 */
public abstract class DatabaseTest
{
    protected DataSource dataSource;
    protected Handle db;

    @Before
    public void loadSchema() throws Exception
    {
        dataSource = new MariaDbDataSource(System.getenv().getOrDefault("ENSO_DB_URL",
            "jdbc:mariadb://localhost:3306/enso?user=enso&password=enso"));
        db = new DBI(dataSource).open();
        String schema = new String(getClass().getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
        try (Statement statement = db.getConnection().createStatement())
        {
            // The script is split on a semicolon followed by a newline so that each execute call
            // receives one statement. Blank pieces, such as the text after the last semicolon, are
            // skipped.
            for (String sql : schema.split(";\n"))
                if (!sql.isBlank())
                    statement.execute(sql);
        }
    }

    @After
    public void closeHandle()
    {
        db.close();
    }

    protected void student(String number, String realname, String area, String school, String grade)
    {
        // The username is "login" plus the number, so S1 becomes loginS1, the login name some
        // tests search by. Class and type are always '1' and 'student'.
        db.execute("insert into t_student (usernumber, username, realname, area, school, grade, class, type)"
            + " values (?, ?, ?, ?, ?, ?, '1', 'student')", number, "login" + number, realname, area, school, grade);
    }

    /**
     * Keeps the rows' order, so tests can check the order a service returns.
     */
    protected static <T> List<Integer> ids(List<T> rows, ToIntFunction<T> id)
    {
        return rows.stream().map(id::applyAsInt).collect(Collectors.toList());
    }

    protected int count(String sql, Object... args)
    {
        // Reads the first column of the first row. Casting through Number accepts whatever numeric
        // type the driver returns, and an empty result makes get(0) throw.
        return ((Number) db.select(sql, args).get(0).values().iterator().next()).intValue();
    }
}
