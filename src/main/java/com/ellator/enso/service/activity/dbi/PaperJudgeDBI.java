/*
 * Maps paper_judges rows into PaperJudge objects and declares lookups by id, by user name, by user
 * name and school, and by a name and password pair. The single-row lookups return null on no
 * match, and the list overloads return empty lists.
 */
package com.ellator.enso.service.activity.dbi;

import com.ellator.enso.service.activity.json.PaperJudge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class PaperJudgeDBI {
	public static class PaperJudgeMapper implements ResultSetMapper<PaperJudge> {
		@Override public PaperJudge map( int index, ResultSet result, StatementContext ctx ) throws SQLException {
			PaperJudge judge = new PaperJudge();
			judge.id = result.getInt("id");
			judge.userName = result.getString("user_name");
			judge.userPassword = result.getString("user_password");
			judge.displayName = result.getString("display_name");
			judge.school = result.getString("school");
			judge.identity = result.getString("identity");
			judge.minGrade = result.getInt("min_grade");
			judge.maxGrade = result.getInt("max_grade");
			return judge;
		}
	}

	public static interface DAO {

		@SqlQuery("select * from paper_judges where id = :id")
		@Mapper(PaperJudgeMapper.class)
		PaperJudge findPaperJudge(@Bind("id") int id);

		/**
		 * Compares both values to the stored columns exactly in SQL. No row, and so null, comes
		 * back unless both match the same record.
		 */
		@SqlQuery("select * from paper_judges where user_name = :name and user_password = :password")
		@Mapper(PaperJudgeMapper.class)
		PaperJudge checkPaperJudge(@Bind("name") String name, @Bind("password") String password);

		/**
		 * Several judges can share a user name, so this returns a list narrowed by school, while
		 * the overload below lists every judge with that name.
		 */
		@SqlQuery("select * from paper_judges where user_name = :user and school = :school")
		@Mapper(PaperJudgeMapper.class)
		List<PaperJudge> findPaperJudge(@Bind("user") String user, @Bind("school") String school);

		@SqlQuery("select * from paper_judges where user_name = :name")
		@Mapper(PaperJudgeMapper.class)
		List<PaperJudge> findPaperJudge(@Bind("name") String name);
	}
}
