set heading off feedback off pagesize 0 linesize 400 verify off
select 'NAME=' || name from v$database;
select 'VERSION=' || version from v$instance;
select 'SIZE=' || sum(bytes) from v$datafile;
select 'LOG_MODE=' || log_mode from v$database;
select 'TIMEZONE=' || dbtimezone from dual;
select 'OPEN_MODE=' || open_mode from v$database;
exit
