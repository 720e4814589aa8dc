-- MariaDB schema of the tables and views that the services read and write.
-- Loading it again replaces every table and view, with their data.

-- access traces
create or replace table access_traces (
    id bigint not null auto_increment primary key,
    user_id varchar(64),
    user_addr varchar(64),
    user_agent varchar(512),
    access_time timestamp(3) not null default current_timestamp(3),
    access_uri varchar(512),
    access_context varchar(255),
    access_status varchar(64),
    access_source varchar(64)
);

-- registered users
create or replace table t_student (
    usernumber varchar(64) not null primary key,
    username varchar(64),
    password varchar(128),
    telephone varchar(32),
    email varchar(128),
    school varchar(128),
    grade varchar(32),
    class varchar(32),
    area varchar(64),
    realname varchar(64),
    IDCRADNO varchar(32),
    salt varchar(64),
    version varchar(32),
    createdate timestamp not null default current_timestamp,
    type varchar(32)
);

-- bonus points
create or replace table bonus_accounts (
    id int not null auto_increment primary key,
    type varchar(64),
    status varchar(32),
    balance int not null default 0
);

create or replace table bonus_account_users (
    account_id int not null,
    usernumber varchar(64) not null
);

create or replace view bonus_account_users_v as
    select a.id, a.type, a.status, a.balance, u.usernumber, s.username, s.type as user_type
    from bonus_accounts a
    join bonus_account_users u on u.account_id = a.id
    left join t_student s on s.usernumber = u.usernumber;

create or replace table bonus_settlements (
    id int not null auto_increment primary key,
    account_id int not null,
    create_time timestamp not null default current_timestamp,
    account_type varchar(64),
    account_amount int not null,
    balance int not null,
    title varchar(255),
    comment varchar(1024)
);

create or replace view bonus_settlement_users_v as
    select b.*, u.usernumber, s.username
    from bonus_settlements b
    join bonus_account_users u on u.account_id = b.account_id
    left join t_student s on s.usernumber = u.usernumber;

-- points mall
create or replace table t_mall_stocks (
    sku varchar(64) not null primary key,
    name varchar(255),
    vendor varchar(255),
    category varchar(64),
    description text,
    price int not null default 0,
    amount int not null default 0,
    valid_thru date,
    image1_url varchar(512),
    image2_url varchar(512),
    image3_url varchar(512),
    image4_url varchar(512),
    image5_url varchar(512)
);

create or replace table t_pr_receipts (
    id int not null auto_increment primary key,
    user_number varchar(64),
    transaction_number varchar(64),
    timestamp timestamp not null default current_timestamp,
    item_sku varchar(64),
    item_amount int not null default 0,
    pickup_id int
);

create or replace table t_pr_pickups (
    id int not null auto_increment primary key,
    status varchar(16) not null default '未领',
    challenge varchar(16),
    user_number varchar(64),
    picker_name varchar(64),
    picker_area varchar(64),
    picker_school varchar(128),
    pickup_date date
);

-- every receipt, also one not yet under a pickup, which then reads as not picked up
create or replace view v_redemptions as
    select r.id, r.user_number, r.transaction_number, r.timestamp, r.item_sku, r.item_amount,
        r.pickup_id, p.challenge as pickup_code, coalesce(p.status, '未领') as pickup_status,
        p.pickup_date, p.picker_name, p.picker_area, p.picker_school
    from t_pr_receipts r
    left join t_pr_pickups p on p.id = r.pickup_id;

-- young journalists
create or replace table t_jour_profiles (
    id int not null auto_increment primary key,
    user_number varchar(64) not null,
    user_realname varchar(64),
    user_school varchar(128),
    user_grade varchar(32),
    user_class varchar(32),
    user_area varchar(64),
    register_time timestamp not null default current_timestamp,
    avatar_url varchar(512),
    works_name varchar(255),
    works_decoration varchar(64),
    status varchar(16),
    rank varchar(64),
    reports int not null default 0,
    follows int not null default 0,
    followers int not null default 0
);

create or replace table t_jour_ranks (
    profile_id int not null,
    rank varchar(64)
);

create or replace table t_jour_followers (
    profile_id int not null,
    user_number varchar(64) not null,
    primary key (profile_id, user_number)
);

create or replace table t_jour_reports (
    id int not null auto_increment primary key,
    profile_id int not null,
    status varchar(16),
    modified_time timestamp not null default current_timestamp on update current_timestamp,
    title varchar(255),
    summary varchar(1024),
    content text,
    picture_url varchar(512),
    likes int not null default 0,
    dislikes int not null default 0,
    views int not null default 0,
    comments int not null default 0,
    followers int not null default 0
);

-- one draft a journalist
create or replace table t_jr_drafts (
    profile_id int not null primary key,
    report_id int not null,
    title varchar(255),
    summary varchar(1024),
    content text,
    picture_url varchar(512)
);

create or replace table t_jr_tags (
    report_id int not null,
    tag varchar(64) not null
);

create or replace table t_jr_followers (
    report_id int not null,
    user_number varchar(64) not null,
    primary key (report_id, user_number)
);

create or replace view v_jour_reports as
    select r.*, r.id as report_id, p.user_number as journalist_user,
        p.user_realname as journalist_name, p.works_name as journalist_works,
        p.user_area as journalist_area, p.user_school as journalist_school
    from t_jour_reports r
    join t_jour_profiles p on p.id = r.profile_id;

-- school activities
create or replace table school_activities (
    id int not null auto_increment primary key,
    name varchar(255),
    description text,
    status varchar(32),
    start_date date,
    finish_date date,
    conditions text,
    memos text,
    poster_web varchar(512),
    poster_mobile varchar(512)
);

create or replace table activity_organizers (
    activity_id int not null,
    organizer varchar(255) not null
);

create or replace table activity_sponsors (
    activity_id int not null,
    sponsor varchar(255) not null
);

create or replace table activity_participants (
    id int not null auto_increment primary key,
    activity_id int not null,
    usernumber varchar(64) not null,
    status varchar(32),
    avatar_url varchar(512),
    votes int not null default 0,
    likes int not null default 0,
    dislikes int not null default 0,
    slogan varchar(255),
    instructor varchar(64),
    submission_id int not null default 0,
    submission_views int not null default 0,
    praise1s int not null default 0,
    praise2s int not null default 0,
    praise3s int not null default 0,
    praise4s int not null default 0,
    praise5s int not null default 0,
    create_time timestamp not null default current_timestamp
);

create or replace view activity_participant_user_v as
    select p.*, s.realname, s.area, s.school, s.grade, s.class
    from activity_participants p
    left join t_student s on s.usernumber = p.usernumber;

create or replace table activity_submissions (
    id int not null auto_increment primary key,
    title varchar(255),
    works text,
    upload_time timestamp not null default current_timestamp,
    status varchar(16) not null default '待评审',
    school varchar(128),
    judge_id int,
    cheat boolean not null default false,
    typos boolean not null default false,
    excellent boolean not null default false,
    score1 varchar(16),
    score2 varchar(16),
    score3 varchar(16),
    score4 varchar(16),
    score5 varchar(16),
    final_score varchar(16),
    judgement text
);

-- participants with a submission
create or replace view activity_submission_user_info_v as
    select p.*, s.realname, s.area, s.school, s.grade, s.class,
        b.title as submission_title, b.works as submission_works,
        b.upload_time as submission_upload_time, b.status as submission_status,
        b.judge_id as submission_judge_id, b.cheat as submission_cheat,
        b.typos as submission_typos, b.excellent as submission_excellent,
        b.score1 as submission_score1, b.score2 as submission_score2,
        b.score3 as submission_score3, b.score4 as submission_score4,
        b.score5 as submission_score5, b.final_score as submission_final_score,
        b.judgement as submission_judgement
    from activity_participants p
    join activity_submissions b on b.id = p.submission_id
    left join t_student s on s.usernumber = p.usernumber;

create or replace table paper_judges (
    id int not null auto_increment primary key,
    user_name varchar(64),
    user_password varchar(128),
    display_name varchar(64),
    school varchar(128),
    identity varchar(64),
    min_grade int not null default 0,
    max_grade int not null default 0
);

create or replace table participant_comments (
    id int not null auto_increment primary key,
    comment_from int not null,
    comment_to int not null,
    comment_time timestamp not null default current_timestamp,
    comment_content text
);
