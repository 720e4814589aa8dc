/*
 * Tests that UserRegistrationManagement lists registered users by area prefix, user type and
 * optional school, and that the returned Student objects convert to JSON without the password or
 * salt.
 */
package com.ellator.enso.service.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ellator.enso.DatabaseTest;
import com.ellator.enso.service.user.json.Student;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.skife.jdbi.v2.DBI;

public class UserRegistrationManagementTest extends DatabaseTest
{
    /**
     * Sorts the numbers so the assertions do not depend on the order the query returns rows.
     */
    private static List<String> numbers(List<Student> students)
    {
        return students.stream().map(s -> s.UserNumber).sorted().collect(Collectors.toList());
    }

    @Test
    public void listsRegisteredStudentsByAreaPrefixTypeAndSchool()
    {
        student("S1", "张三", "3201", "X", "3");
        student("S2", "李四", "3202", "Y", "4");
        student("S3", "王五", "3301", "X", "3");
        student("T1", "赵老师", "3201", "X", "0");
        // Turns T1 into a teacher, so it shares area 3201 and school X with S1 yet must not be
        // listed as a student.
        db.execute("update t_student set type = 'teacher' where usernumber = 'T1'");
        UserRegistrationManagement users = new UserRegistrationManagement(new DBI(dataSource));

        // Prefix 32 matches areas 3201 and 3202 but not 3301, so S3 is left out; giving school Y
        // narrows the list to S2.
        assertEquals(Arrays.asList("S1", "S2"), numbers(users.listRegisteredUsers("32", "student", Optional.empty())));
        List<Student> inY = users.listRegisteredUsers("32", "student", Optional.of("Y"));
        assertEquals(Arrays.asList("S2"), numbers(inY));
        assertEquals("李四", inY.get(0).RealName);
    }

    @Test
    public void keepsPasswordAndSaltOutOfTheStudentJson()
    {
        student("S1", "张三", "3201", "X", "3");
        // Gives the row a non-empty password and salt, so their absence from the converted map is
        // checked against real values.
        db.execute("update t_student set password = 'hash', salt = 'pepper'");
        Student listed = new UserRegistrationManagement(new DBI(dataSource))
            .listRegisteredUsers("32", "student", Optional.empty()).get(0);

        Map<?, ?> json = new ObjectMapper().convertValue(listed, Map.class);
        assertEquals("张三", json.get("RealName"));
        assertFalse(json.containsKey("LoginPass"));
        assertFalse(json.containsKey("Salt"));
    }
}
