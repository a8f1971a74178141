-- Schema and first rows of the szkitil back-office, for MariaDB with lower_case_table_names=1.
-- Load with `mariadb -uroot < schema.sql`; safe to run again on a database that already has it:
-- tables are created only when missing, seed rows go in by INSERT IGNORE on their primary keys,
-- views are replaced. Databases: szkitil (everything) and tws_log (operate_log, written by
-- LogPushHandler). Columns are the ones the code names; ids are varchar(64) unless the code lets
-- the database assign them (AUTO_INCREMENT) or treats them as numbers.

CREATE DATABASE IF NOT EXISTS szkitil DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS tws_log DEFAULT CHARACTER SET utf8mb4;
USE szkitil;

-- organisations, departments, users, roles and rights
CREATE TABLE IF NOT EXISTS k_organ (
  departid varchar(64) NOT NULL PRIMARY KEY, departname varchar(200), standbyname varchar(100),
  departenname varchar(100), address varchar(200), linkman varchar(50), phone varchar(50),
  parentdepartid varchar(64), iscollect varchar(10), customerlevel varchar(10), departcode varchar(50),
  innercode varchar(200), ishasdept varchar(10), ishasuser varchar(10), remark varchar(500), ctldepartid text
);
CREATE TABLE IF NOT EXISTS k_department (
  autoid int NOT NULL AUTO_INCREMENT PRIMARY KEY, departname varchar(200), parentid varchar(64),
  level0 varchar(10), isleaf varchar(10), ordercode varchar(50), organid_ varchar(64), ishasuser varchar(10),
  fullpath varchar(500), projectpopedom text
);
CREATE TABLE IF NOT EXISTS k_user (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY, loginid varchar(50), name varchar(50), password varchar(64),
  sex varchar(10), state varchar(10) DEFAULT '0', departid varchar(64), departmentid varchar(64),
  mobilephone varchar(50), email varchar(100), phone varchar(50), ip varchar(200), clientdogsysui text DEFAULT '',
  popedom text, projectpopedom text, KEY (loginid)
);
CREATE TABLE IF NOT EXISTS k_role (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY, rolename varchar(100), rolevalue varchar(100),
  property varchar(50), ltype varchar(50), popedom text
);
CREATE TABLE IF NOT EXISTS k_userrole (userid varchar(64), rid varchar(64), KEY (userid), KEY (rid));
CREATE TABLE IF NOT EXISTS k_userpopedom (
  userid varchar(64), menuid varchar(64), departmentid text, property varchar(20), KEY (userid, menuid)
);
CREATE TABLE IF NOT EXISTS k_user_fav (
  uuid varchar(64) NOT NULL PRIMARY KEY, userid varchar(64), name varchar(100), fav_user_ids text
);
CREATE TABLE IF NOT EXISTS k_user_finger (
  id varchar(64) NOT NULL PRIMARY KEY, fid varchar(64), template text, imagetext text, userid varchar(64),
  createdate datetime, version int
);
CREATE TABLE IF NOT EXISTS oa_visitip (
  uuid varchar(64) NOT NULL DEFAULT (uuid()) PRIMARY KEY, loginip varchar(100), state varchar(10),
  popedom text, indexpage varchar(200), remark varchar(500), oper_user_id_ varchar(64),
  oper_user_name_ varchar(50), oper_time_ varchar(30), update_user_id_ varchar(64),
  update_user_name_ varchar(50), update_time_ varchar(30), organid_ varchar(64)
);
CREATE TABLE IF NOT EXISTS oa_timesreport (
  userid varchar(64) NOT NULL, workdate varchar(20) NOT NULL, updateuser varchar(64), updatetime varchar(30),
  remark text, status varchar(10), PRIMARY KEY (userid, workdate)
);
CREATE TABLE IF NOT EXISTS i_shift_group_manage (uuid varchar(64) NOT NULL PRIMARY KEY, groupname varchar(100));
CREATE TABLE IF NOT EXISTS i_shift_timetable (
  groupid varchar(64), workday varchar(20), organid_ varchar(64), userids text
);

-- systems, menus, settings, dictionary, drop-down and numbering definitions
CREATE TABLE IF NOT EXISTS s_system (
  sysid varchar(64) NOT NULL PRIMARY KEY, sysname varchar(100), popedom text, oper_user_id_ varchar(64),
  oper_user_name_ varchar(50), oper_time_ varchar(30), update_user_id_ varchar(64),
  update_user_name_ varchar(50), update_time_ varchar(30)
);
CREATE TABLE IF NOT EXISTS s_sysmenu (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY, menu_id varchar(50), name varchar(100), parentid varchar(50),
  depth varchar(10), sysid varchar(64), ctype varchar(10), target varchar(50), act varchar(500),
  helpact varchar(500), isvalidate varchar(50), property varchar(50), power varchar(20), menusql text,
  KEY (menu_id), KEY (parentid)
);
CREATE TABLE IF NOT EXISTS s_config (
  autoid int NOT NULL AUTO_INCREMENT PRIMARY KEY, sname varchar(100), svalue text, property varchar(20),
  upuser varchar(50), uptime varchar(30)
);
CREATE TABLE IF NOT EXISTS s_config_child (
  uuid varchar(64) NOT NULL PRIMARY KEY, sname varchar(100), svalue text, smemo varchar(500),
  organid_ varchar(64)
);
CREATE TABLE IF NOT EXISTS k_config (
  `group` varchar(100) NOT NULL, `key` varchar(100) NOT NULL, value text, PRIMARY KEY (`group`, `key`)
);
CREATE TABLE IF NOT EXISTS k_dic (
  autoid int NOT NULL AUTO_INCREMENT PRIMARY KEY, ctype varchar(100), name varchar(200), value text,
  userdata text, property varchar(200), KEY (ctype)
);
CREATE TABLE IF NOT EXISTS s_autohintselect (
  uuid varchar(64) NOT NULL PRIMARY KEY, id int, strinitsql text, strsql text, strchecksql text,
  memo varchar(500), organid_ varchar(64), departfield varchar(100), classpath varchar(200),
  systemid varchar(64), KEY (id)
);
-- the hint-select editor writes s_autohintselect; the data jobs read MT_SYS_AUTOHINTSELECT
CREATE OR REPLACE VIEW mt_sys_autohintselect AS SELECT * FROM s_autohintselect;
CREATE TABLE IF NOT EXISTS k_autocode (
  uuid varchar(64) NOT NULL PRIMARY KEY, atype varchar(100), typename varchar(100), curnum int DEFAULT 0,
  showlen int DEFAULT 0, initnum int DEFAULT 0, format varchar(200), flag varchar(10), judge varchar(20),
  property varchar(100), state varchar(10), oper_user_id_ varchar(64), oper_user_name_ varchar(50),
  oper_time_ varchar(30), update_user_id_ varchar(64), update_user_name_ varchar(50), update_time_ varchar(30)
);
CREATE TABLE IF NOT EXISTS k_autocode_child (
  uuid varchar(64) NOT NULL PRIMARY KEY, atype varchar(100), typename varchar(100), curnum int DEFAULT 0,
  showlen int DEFAULT 0, initnum int DEFAULT 0, format varchar(200), flag varchar(10), judge varchar(20),
  property varchar(100), state varchar(10), organ varchar(100), organid_ varchar(64),
  oper_user_id_ varchar(64), oper_user_name_ varchar(50), oper_time_ varchar(30),
  update_user_id_ varchar(64), update_user_name_ varchar(50), update_time_ varchar(30)
);
-- one counter row per number type and owner (organisation)
ALTER TABLE k_autocode_child ADD UNIQUE KEY IF NOT EXISTS type_owner (atype, organid_);
CREATE TABLE IF NOT EXISTS mt_com_report (uuid varchar(64) NOT NULL PRIMARY KEY, birtname varchar(200));
CREATE TABLE IF NOT EXISTS mt_sys_grid_config (
  user_id varchar(64), table_id varchar(100), col_sort text, col_width text, col_seq text, col_hide text,
  other text, KEY (user_id, table_id)
);
CREATE TABLE IF NOT EXISTS mt_sys_grid_sql (
  user_id varchar(64), table_id varchar(100), originsql longtext, countsql longtext, finishsql longtext,
  KEY (user_id, table_id)
);
CREATE TABLE IF NOT EXISTS mt_sys_ocx_temp (uuid varchar(64) NOT NULL PRIMARY KEY, datahead longblob, databody longblob);

-- rooms, cameras, door commands, messages, document templates, scripts, workflow
CREATE TABLE IF NOT EXISTS ja_system_env (
  uuid varchar(64) NOT NULL PRIMARY KEY, roombh varchar(100), roomtype varchar(50), roomip varchar(100),
  doorctlbh varchar(50), doorbh varchar(50), popedom text, indexpage varchar(200), sortflag varchar(10),
  oper_user_id_ varchar(64), oper_user_name_ varchar(50), oper_time_ varchar(30), update_user_id_ varchar(64),
  update_user_name_ varchar(50), update_time_ varchar(30), organid_ varchar(64)
);
CREATE TABLE IF NOT EXISTS ja_sys_movie_env (
  uuid varchar(64) NOT NULL PRIMARY KEY, mainformid varchar(64), roombh varchar(100), roomtype varchar(50),
  camerabh varchar(50), cameramc varchar(100), camerafilebh varchar(100), camrejust varchar(20), remark varchar(500),
  oper_user_id_ varchar(64), oper_user_name_ varchar(50), oper_time_ varchar(30), update_user_id_ varchar(64),
  update_user_name_ varchar(50), update_time_ varchar(30), organid_ varchar(64)
);
CREATE TABLE IF NOT EXISTS ja_opendoorcmd (
  uuid varchar(64) NOT NULL PRIMARY KEY, order1 varchar(30), order2 varchar(10), cmd text, handletime varchar(30),
  ret varchar(10), retmsg varchar(500), foreignid varchar(64), casenumber varchar(64), oper_user_id_ varchar(64),
  oper_user_name_ varchar(50), oper_time_ varchar(30), organid_ varchar(64)
);
CREATE TABLE IF NOT EXISTS k_sms (
  uuid varchar(64) NOT NULL PRIMARY KEY, phones text, content text, createdatetime varchar(30),
  createmodal varchar(100), createuser varchar(64), emergency varchar(10), senddatetime varchar(30),
  property varchar(100)
);
CREATE TABLE IF NOT EXISTS k_paper (
  papid varchar(64) NOT NULL PRIMARY KEY, papname varchar(200), typeid varchar(64), typename varchar(100),
  classname varchar(200), remark varchar(500), sortflag varchar(10), oper_user_id_ varchar(64),
  oper_time_ varchar(30), update_user_id_ varchar(64), update_time_ varchar(30), organid_ varchar(64)
);
CREATE TABLE IF NOT EXISTS ja_sys_script (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY, pid varchar(64), fname varchar(200), path varchar(1000),
  cpath varchar(1000), filecontent longtext, oper_user_id_ varchar(64), oper_user_name_ varchar(50),
  oper_time_ varchar(30), update_user_id_ varchar(64), update_user_name_ varchar(50), update_time_ varchar(30),
  organid_ varchar(64)
);
CREATE TABLE IF NOT EXISTS mt_jbpm_apply (foreignid varchar(64), pkey varchar(200), KEY (foreignid));

-- attachments
CREATE TABLE IF NOT EXISTS mt_com_attach (
  attachid varchar(64) NOT NULL PRIMARY KEY, attachname varchar(255), attachfile varchar(255),
  attachfilepath varchar(1000), attachtype varchar(100), updateuser varchar(64), updatetime varchar(30),
  indextable varchar(100), indexmetadata varchar(255), indexid varchar(64), property varchar(255),
  filesize bigint, attachtxt longtext, fileid varchar(64), KEY (indexid), KEY (fileid)
);
CREATE TABLE IF NOT EXISTS mt_com_attach_hist (
  attachid varchar(64) NOT NULL PRIMARY KEY, attachname varchar(255), attachfile varchar(255),
  attachfilepath varchar(1000), attachtype varchar(100), updateuser varchar(64), updatetime varchar(30),
  indextable varchar(100), indexmetadata varchar(255), indexid varchar(64), property varchar(255),
  filesize bigint, attachtxt longtext, fileid varchar(64), userid varchar(64), applytime varchar(30),
  verid int, KEY (fileid)
);

-- audit project papers and imported vouchers (GeneralAction's excel export/import);
-- the VW_C_* sources are not built by this program, so they are plain tables here
CREATE TABLE IF NOT EXISTS mt_sj_prj_paper (
  pap_id varchar(64) NOT NULL PRIMARY KEY, prj_id varchar(64), pap_index varchar(50), pap_name varchar(200),
  folder_id varchar(64), wbs_id varchar(64), src_type varchar(10), createby varchar(64), createdate datetime,
  file_type varchar(10), status varchar(10), updateby varchar(64), updatedate datetime, auditee varchar(64)
);
CREATE OR REPLACE VIEW vw_sj_prj_paper AS SELECT * FROM mt_sj_prj_paper;
CREATE TABLE IF NOT EXISTS mt_sj_prj_wbs (
  prj_id varchar(64) NOT NULL, wbs_id varchar(64) NOT NULL, parentid varchar(64), wbs_status varchar(10),
  finishdate varchar(30), PRIMARY KEY (prj_id, wbs_id)
);
CREATE TABLE IF NOT EXISTS mt_com_attach_prj_paper (
  attachid varchar(64) NOT NULL PRIMARY KEY, attachname varchar(255), attachfile varchar(255),
  attachfilepath varchar(1000), attachtype varchar(100), updateuser varchar(64), updatetime varchar(30),
  indextable varchar(100), indexid varchar(64), filetype varchar(10)
);
CREATE TABLE IF NOT EXISTS mt_com_attach_prj_paper_data (
  attachid varchar(64) NOT NULL PRIMARY KEY, filedata longblob, updatedate datetime
);
CREATE TABLE IF NOT EXISTS vw_c_unit (fsrc varchar(64), datayear varchar(10), fid varchar(64), fname varchar(200));
CREATE TABLE IF NOT EXISTS vw_c_voucher (
  uuid varchar(64), fsrc varchar(64), unitid varchar(64), datayear varchar(10), vchdate varchar(30),
  typeid varchar(50), voucherid varchar(64), filluser varchar(50), audituser varchar(50), keepuser varchar(50),
  fattachments varchar(10), description varchar(500), debitoccurvalue decimal(18,2), creditoccurvalue decimal(18,2)
);
CREATE TABLE IF NOT EXISTS vw_c_vcassentry (
  voucherid varchar(64), unitid varchar(64), datayear varchar(10), serail varchar(10), summary varchar(500),
  subjectid varchar(64), subjectfullname varchar(500), debitoccurvalue decimal(18,2),
  creditoccurvalue decimal(18,2), quantity decimal(18,4), unitprice decimal(18,4), unitname varchar(50),
  ventry varchar(10), vtype varchar(10)
);

-- logs and notices
CREATE TABLE IF NOT EXISTS mt_log_user_login (
  logid varchar(64) NOT NULL PRIMARY KEY, sessionid varchar(100), userid varchar(64), username varchar(50),
  userloginid varchar(50), userip varchar(100), userunitid varchar(64), userunitname varchar(200),
  userdeptid varchar(64), userdeptname varchar(200), logintime datetime, logintype varchar(50),
  lastopttime datetime, logouttime datetime
);
CREATE TABLE IF NOT EXISTS mt_log_user_opt (
  logid varchar(64) NOT NULL PRIMARY KEY, sessionid varchar(100), foreignid varchar(64), logtype varchar(200),
  logtime datetime, logcontent text, optfun varchar(500), optsql text, optdata longtext, userid varchar(64),
  username varchar(50), userloginid varchar(50), userip varchar(100), userunitid varchar(64),
  userunitname varchar(200), userdeptid varchar(64), userdeptname varchar(200)
);
CREATE TABLE IF NOT EXISTS mt_log_gather_opt (
  logid varchar(64) NOT NULL PRIMARY KEY, sessionid varchar(100), logtype varchar(200), logtime datetime,
  logcontent text, optfun varchar(500), optsql text, optdata longtext, userid varchar(64), username varchar(50),
  userloginid varchar(50), userip varchar(100), userunitid varchar(64), userunitname varchar(200),
  userdeptid varchar(64), userdeptname varchar(200)
);
CREATE TABLE IF NOT EXISTS mt_log_quartz_opt (
  logid varchar(64) NOT NULL PRIMARY KEY, logtype varchar(50), jobname varchar(200), jobgroup varchar(200),
  triggername varchar(200), triggergroup varchar(200), logcontent text, jobdatamap text, logtime datetime,
  prefiretime datetime, nextfiretime datetime
);
CREATE TABLE IF NOT EXISTS mt_log_notice_info (
  uuid varchar(64) NOT NULL PRIMARY KEY, sender varchar(64), body text, state varchar(10),
  send_time varchar(30), destroy_time varchar(30), other varchar(10)
);
CREATE TABLE IF NOT EXISTS mt_log_notice_state (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY, info_uuid varchar(64), userid varchar(64), state varchar(10)
);
CREATE TABLE IF NOT EXISTS tws_log.operate_log (
  reg_id varchar(64), user_id varchar(64), organization varchar(200), organization_id varchar(64),
  user_name varchar(50), terminal_id varchar(100), operate_time varchar(14), operate_type int,
  operate_result varchar(10), error_code varchar(50), operate_name varchar(500), operate_condition text,
  operate_number varchar(10), operate_table varchar(100), operate_key varchar(64)
);

-- first rows: settings, one organisation/department/administrator/role, one system and its menus;
-- admin's rights are the role's popedom, a dot-wrapped list of s_sysmenu ids (PopedomService)
INSERT IGNORE INTO s_config (autoid, sname, svalue, property) VALUES
  (1, '系统英文名', '', 'system'),
  (2, '是否允许非本机同名用户登录', '是', 'system'),
  (3, '系统临时目录', 'temp', 'system'),
  (4, 'SYSTEM.SYSID', 'szkitil', 'system');
INSERT IGNORE INTO k_organ (departid, departname, parentdepartid, iscollect, customerlevel, innercode, ishasdept, ishasuser) VALUES
  ('555555', '本单位', '', '1', '1', '1000', '1', '1');
INSERT IGNORE INTO k_department (autoid, departname, parentid, level0, isleaf, ordercode, organid_, ishasuser) VALUES
  (1, '办公室', '555555', '1', '1', '1', '555555', '1');
INSERT IGNORE INTO k_user (id, loginid, name, password, sex, state, departid, departmentid) VALUES
  (1, 'admin', '管理员', md5('admin'), 'M', '0', '555555', '1');
INSERT IGNORE INTO k_role (id, rolename, property, popedom) VALUES
  (1, '系统管理员', 'system', '.1.2.3.4.5.6.7.8.9.');
-- k_userrole has no key (RoleService may store a pair twice), so this row is guarded by NOT EXISTS
INSERT INTO k_userrole (userid, rid) SELECT '1', '1' FROM DUAL
  WHERE NOT EXISTS (SELECT 1 FROM k_userrole WHERE userid = '1' AND rid = '1');
INSERT IGNORE INTO s_system (sysid, sysname) VALUES ('szkitil', '后台管理');
INSERT IGNORE INTO s_sysmenu (id, menu_id, name, parentid, depth, sysid, ctype, act) VALUES
  (1, '01', '系统管理', '00', '1', 'szkitil', '01', NULL),
  (2, '0101', '人员管理', '01', '0', 'szkitil', '01', 'userNew.do?method=main'),
  (3, '0102', '角色管理', '01', '0', 'szkitil', '01', 'roleNew.do?method=list'),
  (4, '0103', '机构管理', '01', '0', 'szkitil', '01', 'unit.do?method=main'),
  (5, '0104', '部门管理', '01', '0', 'szkitil', '01', 'dept.do?method=main'),
  (6, '0105', '菜单管理', '01', '0', 'szkitil', '01', 'sysMenuManger.do?method=main'),
  (7, '0106', '子系统管理', '01', '0', 'szkitil', '01', 'systemManger.do?method=list'),
  (8, '0107', '环境设置', '01', '0', 'szkitil', '01', 'envConfig.do?method=main'),
  (9, '0108', '字典管理', '01', '0', 'szkitil', '01', 'dicNew.do?method=main');
-- the other pages of the back-office and the user's own pages, given to the administrator role as well
INSERT IGNORE INTO s_sysmenu (id, menu_id, name, parentid, depth, sysid, ctype, act) VALUES
  (10, '0109', '在线用户', '01', '0', 'szkitil', '01', 'onlineUser.do?method=list'),
  (11, '0110', '日志管理', '01', '0', 'szkitil', '01', 'sysLog.do?method=main'),
  (12, '0111', '脚本管理', '01', '0', 'szkitil', '01', 'sysScript.do?method=main'),
  (13, '0112', '房间设备', '01', '0', 'szkitil', '01', 'room.do?method=main'),
  (14, '0113', '监控视频', '01', '0', 'szkitil', '01', 'video.do?method=main'),
  (15, '0114', 'IP限制访问登录', '01', '0', 'szkitil', '01', 'visitIp.do?method=main'),
  (16, '0115', '自动编号', '01', '0', 'szkitil', '01', 'autoCode.do?method=main'),
  (17, '0116', '下拉配置', '01', '0', 'szkitil', '01', 'autoHint.do?method=list'),
  (18, '0117', '文书模版', '01', '0', 'szkitil', '01', 'paper.do?method=main'),
  (19, '02', '个人办公', '00', '1', 'szkitil', '01', NULL),
  (20, '0201', '首页', '02', '0', 'szkitil', '01', 'info.do?method=home&specific=beta'),
  (21, '0202', '主页', '02', '0', 'szkitil', '01', 'info.do?method=index'),
  (22, '0203', '修改密码', '02', '0', 'szkitil', '01', 'user.do?method=Help'),
  (23, '0204', '个人信息', '02', '0', 'szkitil', '01', 'userNew.do?method=personEdit'),
  (24, '0205', '个人资料', '02', '0', 'szkitil', '01', 'user.do?method=edit&flag=1');
UPDATE k_role SET popedom = concat(popedom, (SELECT group_concat(m.id ORDER BY m.id SEPARATOR '.') FROM s_sysmenu m
    WHERE m.id BETWEEN 10 AND 24 AND k_role.popedom NOT LIKE concat('%.', m.id, '.%')), '.')
  WHERE id = 1 AND EXISTS (SELECT 1 FROM s_sysmenu m WHERE m.id BETWEEN 10 AND 24 AND k_role.popedom NOT LIKE concat('%.', m.id, '.%'));

-- the drop-down (hint-select) rows of the pages below: gathered here, then added where no row has their id yet
CREATE TEMPORARY TABLE seed_hint LIKE s_autohintselect;
-- list rows of the room, camera and login-IP pages (general.do getGridJsonData, autoid = id,
-- $2 = refer = the unit id)
INSERT INTO seed_hint (uuid, id, strinitsql, memo) VALUES
  ('room-list', 8001, 'select uuid,roombh,roomtype,roomip,doorctlbh,doorbh,indexpage,sortflag from ja_system_env where organid_=''$2''', '房间设备列表'),
  ('video-list', 8002, 'select uuid,roombh,roomtype,camerabh,cameramc,camerafilebh,camrejust,remark from ja_sys_movie_env where organid_=''$2''', '监控视频列表'),
  ('visitip-list', 8003, 'select uuid,loginip,state,indexpage,remark from oa_visitip where organid_=''$2''', 'IP限制访问登录列表');

-- the menus of the main page (extIndex-beta.jsp): s_sysmenu rows with an act whose id is
-- within the user's popedom, which the page passes as refer ($2)
INSERT INTO seed_hint (uuid, id, strinitsql, memo) VALUES
  ('main-menu', 3001, 'select id,name,act from s_sysmenu where act<>'''' and ''$2'' like concat(''%.'',id,''.%'') order by menu_id', '主页面菜单');

-- list rows of the number-rule, drop-down SQL and print-template pages (general.do
-- getGridJsonData, autoid = id, $2 = refer = the unit id)
INSERT INTO seed_hint (uuid, id, strinitsql, memo) VALUES
  ('autocode-list', 7001, 'select uuid,atype,typename,format,curnum,showlen,initnum,flag,state from k_autocode', '全局自动编号列表'),
  ('autocode-child-list', 7002, 'select uuid,atype,typename,format,curnum,showlen,initnum,flag,organ from k_autocode_child where organid_=''$2''', '机构自动编号列表'),
  ('autohint-list', 7003, 'select uuid,id,memo,strinitsql from s_autohintselect', '下拉配置列表'),
  ('paper-list', 7004, 'select papid,papname,typeid,typename,classname,remark,sortflag from k_paper where organid_=''$2''', '文书模版列表');

-- list rows of the unit, department, dictionary and settings pages ($2 = refer)
INSERT INTO seed_hint (uuid, id, strinitsql, memo) VALUES
  ('unit-list', 6001, 'select departid,departname,departcode,customerlevel,iscollect,innercode,ishasdept,ishasuser from k_organ where parentdepartid=''$2''', '下级机构列表'),
  ('dept-list', 6002, 'select autoid,departname,parentid,level0,isleaf,ordercode,ishasuser from k_department where organid_=''$2''', '机构部门列表'),
  ('dic-type-list', 6003, 'select ctype,count(*) as num from k_dic group by ctype', '字典类别列表'),
  ('dic-list', 6004, 'select autoid,ctype,name,value,userdata,property from k_dic where ctype=''$2''', '字典列表'),
  ('config-list', 6005, 'select autoid,sname,svalue,property,upuser,uptime from s_config', '全局环境设置列表'),
  ('config-child-list', 6006, 'select uuid,sname,svalue,smemo,organid_ from s_config_child where organid_=''$2''', '机构环境设置列表');

-- roles, menus, systems: list rows of /roleNew.do, /systemManger.do, /sysMenuManger.do and the
-- role members page; the setting 其他菜单 (group -> name, sql with {sql_param} names, url with {column} names,
-- accept: name -> url added, reject: names left out) read by /sysMenuManger.do?method=others
INSERT INTO seed_hint (uuid, id, strinitsql, memo) VALUES
  ('role-list', 5001, 'select id,rolename,rolevalue,property,ltype from k_role', '角色列表'),
  ('system-list', 5002, 'select sysid,sysname from s_system', '系统列表'),
  ('sysmenu-list', 5003, 'select id,menu_id,name,parentid,depth,ctype,act from s_sysmenu where sysid=''$2''', '菜单列表'),
  ('role-user-list', 5004, 'select u.id,u.loginid,u.name,(select count(*) from k_userrole r where r.userid=u.id and r.rid=''$3'') as inrole from k_user u where u.departid=''$2''', '单位用户及角色成员'),
  ('organ-list', 5005, 'select departid,departname from k_organ', '单位列表');
INSERT INTO s_config (sname, svalue, property) SELECT '其他菜单',
  '{"sys":{"name":"系统管理","sql":"select name as pname,act as link from s_sysmenu where parentid=''{parentid}'' order by menu_id","sql_param":{"parentid":"01"},"url":"{link}","accept":{"重载缓存":"system.do?method=load"},"reject":["菜单管理"]}}',
  'system' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM s_config WHERE sname = '其他菜单');

-- the user list of userNew.do (sys/user/list.jsp): users of the organisation given as refer ($2)
INSERT INTO seed_hint (uuid, id, strinitsql, memo) VALUES ('user-list', 4001,
  'select a.id,a.loginid,a.name,a.sex,a.state,a.mobilephone,b.departname,c.roles,if(a.password = md5(1),''未修改缺省密码'',''已修改'') as apwd from k_user a left join k_department b on b.autoid = a.departmentid left join (select userid,group_concat(distinct rolename) as roles from k_userrole a,k_role b where a.rid=b.id group by userid) c on a.id=c.userid where a.departid=''$2''',
  '人员列表');

-- log directories (log4j.properties writes the run log into RUNLOGPATH; both relative to the
-- working directory) and the hint-select rows of the script pages (all rows; the children of refer)
INSERT INTO s_config (sname, svalue, property) SELECT 'RUNLOGPATH', 'logs/run', 'system' FROM DUAL
  WHERE NOT EXISTS (SELECT 1 FROM s_config WHERE sname = 'RUNLOGPATH');
INSERT INTO s_config (sname, svalue, property) SELECT 'GATHERLOGPATH', 'logs/gather', 'system' FROM DUAL
  WHERE NOT EXISTS (SELECT 1 FROM s_config WHERE sname = 'GATHERLOGPATH');
INSERT INTO seed_hint (uuid, id, strinitsql, memo) VALUES
  ('script-tree', 9001, 'select id, pid, fname, cpath from ja_sys_script order by cpath', '脚本树'),
  ('script-list', 9002, 'select id, pid, fname, cpath from ja_sys_script where pid = ''$2'' order by fname', '脚本列表');
INSERT INTO s_autohintselect SELECT * FROM seed_hint s WHERE NOT EXISTS (SELECT 1 FROM s_autohintselect a WHERE a.id = s.id);
DROP TEMPORARY TABLE seed_hint;
