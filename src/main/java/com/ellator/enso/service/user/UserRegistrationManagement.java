/*
 * Lists registered students filtered by area prefix, type and an optional school through
 * StudentDBI.DAO, using a DBI supplied by the caller; each call opens a handle and closes it when
 * done.
 */
package com.ellator.enso.service.user;

import com.ellator.enso.service.user.dbi.StudentDBI;
import com.ellator.enso.service.user.json.Student;

import java.util.List;
import java.util.Optional;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

public class UserRegistrationManagement
{
    private final DBI database;
    
    public UserRegistrationManagement(DBI dataSource)
    {
        database = dataSource;
    }
    
    public List<Student> listRegisteredUsers(String area, String type, Optional<String> school)
    {
        try (Handle handle = database.open())
        {
            StudentDBI.DAO dao = handle.attach(StudentDBI.DAO.class);
            // Optional.empty is passed as null, which lifts the school filter.
            return dao.findRegisteredUsers(area, type, school.orElse(null));
        }
    }
}
