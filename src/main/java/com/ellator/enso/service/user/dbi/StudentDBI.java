/*
 * Reads t_student rows into Student objects and declares one JDBI query over that table. The
 * mapper copies columns by name, and the DAO attaches it to the query with @Mapper, so results
 * come back as Student objects without any other registration.
 */
package com.ellator.enso.service.user.dbi;

import com.ellator.enso.service.user.json.Student;
import com.ellator.enso.util.DateTimes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class StudentDBI
{
    /**
     * Copies each named column into the matching Student field, including the password, salt and
     * IDCRADNO columns, so every mapped Student carries them.
     */
    public static class StudentMapper implements ResultSetMapper<Student>
    {
        @Override
        public Student map(int idx, ResultSet rs, StatementContext ctx) throws SQLException
        {
            Student student = new Student();
            
            student.UserNumber  = rs.getString("usernumber");
            student.LoginName   = rs.getString("username");
            student.LoginPass   = rs.getString("password");
            student.PhoneNumber = rs.getString("telephone");
            student.EmailAddress= rs.getString("email");
            student.School      = rs.getString("school");
            student.Grade       = rs.getString("grade");
            student.Class       = rs.getString("class");
            student.Area        = rs.getString("area");
            student.RealName    = rs.getString("realname");
            student.RICNumber   = rs.getString("IDCRADNO");
            student.Salt        = rs.getString("salt");
            student.Version     = rs.getString("version");
            // createdate is the only column converted: its timestamp becomes formatted text.
            student.CreateDate  = DateTimes.formatSQLTimestamp(rs.getTimestamp("createdate"), false);
            student.Type        = rs.getString("type");
               
            return student;
        }

    }
    
    /**
     * area matches as a prefix through LIKE on CONCAT(:area,'%'): area 12 matches 12 and 1203
     * alike. A null area makes CONCAT return null and matches nothing, while type must match
     * exactly. Rows whose school column is null never match, even when school is null, because
     * school = school is not true for null.
     */
    public static interface DAO
    {
        // A null school matches every school
        @SqlQuery("SELECT * FROM t_student "
            + "WHERE area LIKE CONCAT(:area,'%') AND type = :type AND school = COALESCE(:school, school)")
    	@Mapper(StudentMapper.class)
    	List<Student> findRegisteredUsers(@Bind("area") String area, @Bind("type") String type, @Bind("school") String school);
    }
}
