set heading off feedback off pagesize 0 linesize 400 verify off
select 'CONTROL_FILE_SCN=' || controlfile_change# from v$database;
exit
