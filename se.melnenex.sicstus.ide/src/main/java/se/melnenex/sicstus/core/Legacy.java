package se.melnenex.sicstus.core;

public class Legacy {

    /**
     * Development system info text from SICStus 4.1.3: module, meta predicate
     * and determinacy declarations for the built-in predicates.
     */
    public final static String DEV_SYS_INFO_TEXT =
    "\n" +
    "/* -*- Mode:Prolog; buffer-read-only:t -*-\n" +
"  DO NOT EDIT! THIS CODE IS GENERATED FROM (SP 4.1.3) ../Bips/sys_mod.pl ../Bips/spider_c_initial_bips.pl\n" +
"*/\n" +
"/* Copyright (C) 1989 Swedish Institute of Computer Science. */\n" +
"\n" +
"% SICStus Prolog: Module and meta predicate declaration for\n" +
"% the development system\n" +
"\n" +
":- module(prolog,\n" +
"  [\n" +
"      (=)/2, (<)/2, (=<)/2, (>)/2, (>=)/2, (=:=)/2, (=\\=)/2,\n" +
"      (==)/2, (\\==)/2, (@<)/2, (@>=)/2, (@>)/2, (@=<)/2, (=..)/2,\n" +
"      arg/3, atom/1, atomic/1, false/0, (is)/2, nonvar/1, number/1,\n" +
"      integer/1, float/1, halt/0, halt/1, abort/0,\n" +
"      otherwise/0, var/1, compare/3, functor/3, mutable/1, db_reference/1,\n" +
"      append/3, member/2, memberchk/2, nonmember/2, length/2,\n" +
"      numbervars/3, unify_with_occurs_check/2, (\\=) /2,\n" +
"      skip_line/0, skip_line/1, read_line/1, read_line/2,\n" +
"      nl/0, nl/1, flush_output/0, flush_output/1,\n" +
"      get_char/1, get_char/2, peek_char/1, peek_char/2, put_char/1, put_char/2, skip_char/1, skip_char/2,\n" +
"      get_code/1, get_code/2, peek_code/1, peek_code/2, put_code/1, put_code/2, skip_code/1, skip_code/2,\n" +
"      get_byte/1, get_byte/2, peek_byte/1, peek_byte/2, put_byte/1, put_byte/2, skip_byte/1, skip_byte/2,\n" +
"      char_conversion/2, current_char_conversion/2,\n" +
"      at_end_of_stream/0, at_end_of_stream/1,\n" +
"      at_end_of_line/0, at_end_of_line/1,\n" +
"      stream_code/2, (:)/2,\n" +
"      callable/1, compound/1, simple/1,\n" +
"      statistics/2, prolog_flag/2, prolog_flag/3, prompt/2,\n" +
"      set_prolog_flag/2, current_prolog_flag/2,\n" +
"      predicate_property/2,\n" +
"      save_program/1, save_program/2, restore/1,\n" +
"      call_cleanup/2, call_residue_vars/2, freeze/2, frozen/2,\n" +
"      ?= /2, ground/1, dif/2, when/2,\n" +
"      current_predicate/2, current_predicate/1,\n" +
"      recorda/3, recordz/3, recorded/3, instance/2, current_key/2,\n" +
"      assert/1, assert/2, asserta/1, asserta/2, assertz/1, assertz/2,\n" +
"      erase/1, retract/1, retractall/1, abolish/1, abolish/2,\n" +
"      clause/2, clause/3,\n" +
"      bb_put/2, bb_get/2, bb_delete/2, bb_update/3,\n" +
"      op/3, current_op/3,\n" +
"      open/3, open/4, close/1, see/1, seeing/1, seen/0, tell/1, telling/1, told/0,\n" +
"      absolute_file_name/2, absolute_file_name/3,\n" +
"      close/2, stream_property/2,\n" +
"      character_count/2, byte_count/2, line_count/2, line_position/2,\n" +
"      stream_position/2, set_stream_position/2, seek/4,\n" +
"      stream_position_data/3,\n" +
"      set_input/1, set_output/1, current_input/1, current_output/1,\n" +
"      open_null_stream/1,\n" +
"      (',')/2, (;)/2, (->)/2, (^)/2, (\\+)/1, if/3, !/0,\n" +
"      (:-)/1, (:-)/2, (-->)/2, (?-)/1,\n" +
"      (dynamic)/1, (mode)/1, (multifile)/1, (volatile)/1, (public)/1, (discontiguous)/1,\n" +
"      (block)/1, (meta_predicate)/1, module/2, module/3, include/1, (initialization)/1,\n" +
"      read/1, read/2, read_term/2, read_term/3,\n" +
"      ask_query/4,\n" +
"      write_term/2, write_term/3, write_canonical/1, write_canonical/2,\n" +
"      display/1,\n" +
"      print/1, print/2,\n" +
"      goal_source_info/3, print_message/2, print_message_lines/3,\n" +
"      write/1, write/2,\n" +
"      writeq/1, writeq/2,\n" +
"      listing/0,\n" +
"      listing/1,\n" +
"      portray_clause/1, portray_clause/2,\n" +
"      phrase/2, phrase/3, expand_term/2,\n" +
"      current_module/2, set_module/1,\n" +
"      consult/1, reconsult/1, compile/1,\n" +
"      []/0, (.)/2, source_file/1, source_file/2, prolog_load_context/2,\n" +
"      ensure_loaded/1, use_module/1, use_module/2, use_module/3,\n" +
"      load_files/1, load_files/2,\n" +
"      save_modules/2, save_predicates/2, save_files/2,\n" +
"      on_exception/3, raise_exception/1, catch/3, throw/1,\n" +
"      findall/3, findall/4, bagof/3, setof/3, sort/2, keysort/2,\n" +
"      format/2, format/3,\n" +
"      load_foreign_resource/1, unload_foreign_resource/1,\n" +
"      name/2, atom_chars/2, number_chars/2, char_code/2,\n" +
"      atom_codes/2, number_codes/2, atom_length/2, atom_concat/3, sub_atom/5,\n" +
"      copy_term/2, copy_term/3, statistics/0, trimcore/0,\n" +
"      create_mutable/2, get_mutable/2, update_mutable/2,\n" +
"      garbage_collect/0, garbage_collect_atoms/0,\n" +
"      repeat/0, current_atom/1, current_stream/3, once/1, (do)/2,\n" +
"      current_module/1,\n" +
"      true/0, fail/0,\n" +
"\n" +
"      % development system only\n" +
"      unknown/2,\n" +
"      trace/0, notrace/0, debug/0, nodebug/0, zip/0, nozip/0,\n" +
"      (spy)/1, (spy)/2, (nospy)/1, nospyall/0,\n" +
"      execution_state/1, execution_state/2,\n" +
"      add_breakpoint/2, current_breakpoint/5,\n" +
"      remove_breakpoints/1, disable_breakpoints/1, enable_breakpoints/1,\n" +
"      debugging/0, leash/1,\n" +
"      break/0,\n" +
"      profile_reset/1, profile_data/4\n" +
"          ],\n" +
"          [hidden(true)]\n" +
"         ).\n" +
"\n" +
"% common_hook_predicates.pl (4.5.0)\n" +
"\n" +
"% Builtin hooks\n" +
"\n" +
"% library/SU_messages.pl (called from Bips/msgs.pl)\n" +
"\n" +
"\n" +
":- 'SU_messages':query_class/5 is hook.\n" +
":- 'SU_messages':query_abbreviation/3 is hook.\n" +
":- 'SU_messages':query_input/3 is hook.\n" +
":- 'SU_messages':query_map/4 is hook.\n" +
":- 'SU_messages':generate_message/3 is hook.\n" +
"\n" +
"\n" +
"% Undocumented\n" +
":- 'SU_messages':typename/3 is hook.\n" +
":- 'SU_messages':domainname/3 is hook.\n" +
":- 'SU_messages':operation/3 is hook.\n" +
":- 'SU_messages':commandtype/3 is hook.\n" +
":- 'SU_messages':contexttype/3 is hook.\n" +
":- 'SU_messages':message/3 is hook.\n" +
":- 'SU_messages':resource/3 is hook.\n" +
":- 'SU_messages':errortype/3 is hook.\n" +
"\n" +
"\n" +
"% user module hooks\n" +
"\n" +
"\n" +
":- user:term_expansion/6 is hook.\n" +
":- user:unknown_predicate_handler/3 is hook.\n" +
":- user:error_exception/1 is hook.\n" +
":- user:breakpoint_expansion/2 is hook.\n" +
"\n" +
":- user:file_search_path/2 is hook.\n" +
":- user:file_search_path/2 is nondet.\n" +
"\n" +
":- user:library_directory/2 is hook.\n" +
":- user:library_directory/2 is nondet.\n" +
"\n" +
"\n" +
"% Wildcard hooks\n" +
"\n" +
"\n" +
":- Module:foreign_resource/2 is hook.\n" +
":- Module:foreign/2 is hook.\n" +
":- Module:foreign/3 is hook.\n" +
"\n" +
":- Module:goal_expansion/5 is hook.\n" +
"\n" +
":- meta_predicate\n" +
"        ((0),(0)), ((0);(0)), ((0) -> (0)), ((?) ^ (0)), \\+ (0), if(0,0,0), once(0), do(?,0),\n" +
"        predicate_property(:,?), current_predicate(?,:),\n" +
"        current_predicate(:),\n" +
"        save_program(?,0),\n" +
"        call_cleanup(0,0), call_residue_vars(0,?), freeze(?,0),\n" +
"        when(?,0),\n" +
"        assert(:), assert(:,-), asserta(:), asserta(:,-), assertz(:),\n" +
"        assertz(:,-), retract(:), retractall(:), abolish(:), abolish(:,+),\n" +
"        clause(:,?), clause(:,?,?),\n" +
"        bb_put(:,?), bb_get(:,?), bb_delete(:,?), bb_update(:,?,?),\n" +
"        consult(:), reconsult(:), compile(:),\n" +
"        %% fcompile(:),\n" +
"        [:|+],\n" +
"        %% load(:),\n" +
"        ensure_loaded(:),\n" +
"        use_module(:), use_module(:,+), use_module(+,:,+),\n" +
"        load_files(:), load_files(:,+),\n" +
"        source_file(:,?),\n" +
"        save_predicates(:,?),\n" +
"        on_exception(?,0,0), catch(0,?,0),\n" +
"        load_foreign_resource(:), unload_foreign_resource(:),\n" +
"        findall(?,0,?), findall(?,0,?,?), bagof(?,0,?), setof(?,0,?),\n" +
"        format(?,:), format(?,?,:),\n" +
"        listing(:),\n" +
"        phrase(2,?), phrase(2,?,?),\n" +
"        initialization(0),\n" +
"        % development system only\n" +
"        spy(:), spy(:,:), nospy(:),\n" +
"        execution_state(:), execution_state(?,:),\n" +
"        add_breakpoint(:,?), current_breakpoint(:,?,?,?,?),\n" +
"        %% require(:),\n" +
"        profile_data(:,?,?,?), profile_reset(:).\n" +
"\n" +
"% [PM] 4.2.3+ These (directives) are not declared as meta predicate in\n" +
"% <= 4.2.3 but ought to be. If you need to remove the meta declaration\n" +
"% you should wrap it in a conditional so that SPIDER still sees the\n" +
"% meta declaration (for clickable module detection in IDE etc).\n" +
"\n" +
":- meta_predicate\n" +
"        mode(:),\n" +
"        public(:),\n" +
"        meta_predicate(:),\n" +
"        dynamic(:),\n" +
"        volatile(:),\n" +
"        multifile(:).\n" +
"has_compiler(yes).\n" +
"\n" +
"/* Copyright (C) 1989-2011 Swedish Institute of Computer Science. */\n" +
"% [PM] The determinacy info is a snapshot from 4.2.1 pre-release.\n" +
"/* Copyright (C) 1989-2011 Swedish Institute of Computer Science. */\n" +
"% [PM] 4.2.1 det/nondet declarations for bips.\n" +
"\n" +
"% [PM] 4.2.1 NOTE: This file is copied into library/devsys_info\n" +
"%% Extension of PlDoc notation.\n" +
"\n" +
"%% M:F/A is DET.\n" +
"%% M:P(Argspec,...) is DET.\n" +
"%% M://(P(Argspec,...)) is DET.\n" +
"%% Argspec is similar to plDoc with similar meaning. I disagree with\n" +
"%% PlDoc on what +, - and : should mean...\n" +
"%% // wrapper means DCG, i.e. the predicate arity is two more than the\n" +
"%% number of arguments. (this would look better, and more like PlDoc,\n" +
"%% if // were a postfix operator but it is not)\n" +
"\n" +
"%% DET is one of\n" +
"%% det -- succeeds exactly once (unless output unification fails)\n" +
"%% semidet -- fails or succeeds exactly once\n" +
"%% nondet -- no restriction on the number of solutions.\n" +
"%% failing -- always fails. (not in PlDoc).\n" +
"%% throwing -- always throws. (not in PlDoc).\n" +
"%% xxx -- marks a predicate that is not yet declared (only used in comments).\n" +
"\n" +
":- (=)/2 is semidet.\n" +
":- <(+(E1):expression, +(E2):expression) is semidet.\n" +
":- =<(+(E1):expression, +(E2):expression) is semidet.\n" +
":- >(+(E1):expression, +(E2):expression) is semidet.\n" +
":- >=(+(E1):expression, +(E2):expression) is semidet.\n" +
":- =:=(+(E1):expression, +(E2):expression) is semidet.\n" +
":- =\\=(+(E1):expression, +(E2):expression) is semidet.\n" +
":- (==)/2 is semidet.\n" +
":- (\\==)/2 is semidet.\n" +
":- (@<)/2 is semidet.\n" +
":- (@>=)/2 is semidet.\n" +
":- (@>)/2 is semidet.\n" +
":- (@=<)/2 is semidet.\n" +
":- (=..)/2 is semidet.\n" +
":- arg/3 is semidet.\n" +
":- atom/1 is semidet.\n" +
":- atomic/1 is semidet.\n" +
":- false/0 is failing.\n" +
":- is(?,+(E):expression) is det.\n" +
":- nonvar/1 is semidet.\n" +
":- number/1 is semidet.\n" +
":- integer/1 is semidet.\n" +
":- float/1 is semidet.\n" +
":- halt/0 is throwing.\n" +
":- halt/1 is throwing.\n" +
":- abort/0 is throwing.\n" +
":- otherwise/0 is det.\n" +
":- var/1 is semidet.\n" +
":- compare/3 is semidet.\n" +
":- functor/3 is semidet.\n" +
":- mutable/1 is semidet.\n" +
":- db_reference/1 is semidet.\n" +
"\n" +
"% :- append/3 is nondet.\n" +
":- append(?(Prefix):list,?(Suffix),?(List)) is nondet.\n" +
":- append(+(Prefix):list,-(Suffix):list,-(List):list) is det.\n" +
"\n" +
":- member/2 is nondet.\n" +
":- memberchk/2 is semidet.\n" +
":- nonmember/2 is semidet.\n" +
"\n" +
"% :- length/2 is nondet.\n" +
":- length(-List:list,+Length:integer) is det.\n" +
":- length(?(List):list,-(Length):integer) is multi.\n" +
":- length(+List:list,-Length:integer) is det.\n" +
"\n" +
":- numbervars/3 is semidet.\n" +
":- unify_with_occurs_check/2 is semidet.\n" +
":- (\\=) /2 is semidet.\n" +
":- skip_line/0 is det.\n" +
":- skip_line/1 is det.\n" +
":- read_line/1 is det.\n" +
":- read_line/2 is det.\n" +
":- nl/0 is det.\n" +
":- nl/1 is det.\n" +
":- flush_output/0 is det.\n" +
":- flush_output/1 is det.\n" +
":- get_char/1 is det.\n" +
":- get_char/2 is det.\n" +
":- peek_char/1 is det.\n" +
":- peek_char/2 is det.\n" +
":- put_char/1 is det.\n" +
":- put_char/2 is det.\n" +
":- skip_char/1 is det.\n" +
":- skip_char/2 is det.\n" +
":- get_code/1 is det.\n" +
":- get_code/2 is det.\n" +
":- peek_code/1 is det.\n" +
":- peek_code/2 is det.\n" +
":- put_code/1 is det.\n" +
":- put_code/2 is det.\n" +
":- skip_code/1 is det.\n" +
":- skip_code/2 is det.\n" +
":- get_byte/1 is det.\n" +
":- get_byte/2 is det.\n" +
":- peek_byte/1 is det.\n" +
":- peek_byte/2 is det.\n" +
":- put_byte/1 is det.\n" +
":- put_byte/2 is det.\n" +
":- skip_byte/1 is det.\n" +
":- skip_byte/2 is det.\n" +
":- char_conversion/2 is det.\n" +
":- current_char_conversion/2 is nondet.\n" +
":- at_end_of_stream/0 is semidet.\n" +
":- at_end_of_stream/1 is semidet.\n" +
":- at_end_of_line/0 is semidet.\n" +
":- at_end_of_line/1 is semidet.\n" +
":- stream_code/2 is det.\n" +
"%% :- (:)/2 is xxx.\n" +
":- callable/1 is semidet.\n" +
":- compound/1 is semidet.\n" +
":- simple/1 is semidet.\n" +
":- statistics/2 is det.\n" +
"%% :- prolog_flag/2 is nondet.\n" +
":- prolog_flag(+Flag:atom, -Value) is semidet.\n" +
":- prolog_flag(?(Flag):atom, -Value) is nondet.\n" +
"\n" +
"%% :- prolog_flag/3 is xxx.\n" +
":- prolog_flag(+Flag:atom, ?(Value),?(NewValue)) is semidet.\n" +
":- prolog_flag(?(Flag):atom, ?(Value),?(NewValue)) is nondet.\n" +
"\n" +
":- prompt/2 is det.\n" +
":- set_prolog_flag/2 is det.\n" +
":- current_prolog_flag(+Flag:atom, -Value) is det.\n" +
":- current_prolog_flag(?(Flag):atom, -Value) is multi.\n" +
"\n" +
":- predicate_property/2 is nondet.\n" +
":- save_program/1 is det.\n" +
":- save_program/2 is det.\n" +
":- restore/1 is det.\n" +
"%% :- call_cleanup/2 is xxx.\n" +
"%% :- call_residue_vars/2 is xxx.\n" +
"\n" +
"%% What to do? freeze/1 is really 'det' since Goal may wake up at any time.\n" +
":- freeze/2 is det.\n" +
":- frozen/2 is det.\n" +
":- ?= /2 is semidet.\n" +
":- ground/1 is semidet.\n" +
":- dif/2 is semidet.\n" +
":- when/2 is det.\n" +
":- current_predicate/2 is nondet.\n" +
":- current_predicate/1 is nondet.\n" +
":- recorda/3 is det.\n" +
":- recordz/3 is det.\n" +
":- recorded/3 is nondet.\n" +
":- instance/2 is det.\n" +
":- current_key/2 is nondet.\n" +
":- assert/1 is det.\n" +
":- assert/2 is det.\n" +
":- asserta/1 is det.\n" +
":- asserta/2 is det.\n" +
":- assertz/1 is det.\n" +
":- assertz/2 is det.\n" +
":- erase/1 is det.\n" +
":- retract/1 is nondet.\n" +
":- retractall/1 is det.\n" +
":- abolish/1 is det.\n" +
":- abolish/2 is det.\n" +
":- clause/2 is nondet.\n" +
":- clause/3 is nondet.\n" +
":- bb_put/2 is det.\n" +
":- bb_get/2 is semidet.\n" +
":- bb_delete/2 is semidet.\n" +
":- bb_update/3 is semidet.\n" +
"%% :- op/3 is xxx.\n" +
"%% :- current_op/3 is xxx.\n" +
":- open/3 is det.\n" +
":- open/4 is det.\n" +
":- close/1 is det.\n" +
":- see/1 is det.\n" +
":- seeing(-FileOrStream) is semidet.\n" +
":- seen/0 is det.\n" +
":- tell/1 is det.\n" +
":- telling(-FileOrStream) is semidet.\n" +
":- told/0 is det.\n" +
":- absolute_file_name/2 is det.\n" +
"\n" +
"%% Handled specially by SPIDER detcheck\n" +
":- absolute_file_name(+Path, -AbsolutePath, +Options:list) is nondet.\n" +
"\n" +
":- close/2 is det.\n" +
":- stream_property/2 is nondet.\n" +
":- character_count(+Stream,-Count:integer) is det.\n" +
":- byte_count(+Stream,-Count:integer) is det.\n" +
":- line_count(+Stream,-Count:integer) is det.\n" +
":- line_position(+Stream,-Count:integer) is det.\n" +
":- stream_position(+Stream,-Count:integer) is det.\n" +
":- set_stream_position(+Stream,+Position) is det.\n" +
":- seek/4 is det.\n" +
"%% :- stream_position_data/3 is xxx.\n" +
":- set_input/1 is det.\n" +
":- set_output/1 is det.\n" +
":- current_input/1 is det.\n" +
":- current_output/1 is det.\n" +
":- open_null_stream/1 is det.\n" +
"%% :- (',')/2 is xxx.\n" +
"%% :- (;)/2 is xxx.\n" +
"%% :- (->)/2 is xxx.\n" +
"%% :- (^)/2 is xxx.\n" +
":- (\\+)/1 is semidet.\n" +
"%% :- if/3 is xxx.\n" +
":- !/0 is det.\n" +
"%% :- (:-)/1 is xxx.\n" +
"%% :- (:-)/2 is xxx.\n" +
"%% :- (-->)/2 is xxx.\n" +
"%% :- (?-)/1 is xxx.\n" +
"%% :- (dynamic)/1 is xxx.\n" +
"%% :- (mode)/1 is xxx.\n" +
"%% :- (multifile)/1 is xxx.\n" +
"%% :- (volatile)/1 is xxx.\n" +
"%% :- (public)/1 is xxx.\n" +
"%% :- (discontiguous)/1 is xxx.\n" +
"%% :- (block)/1 is xxx.\n" +
"%% :- (meta_predicate)/1 is xxx.\n" +
"%% :- module/2 is xxx.\n" +
"%% :- module/3 is xxx.\n" +
"%% :- include/1 is xxx.\n" +
"%% :- (initialization)/1 is xxx.\n" +
":- read/1 is det.\n" +
":- read/2 is det.\n" +
":- read_term/2 is det.\n" +
":- read_term/3 is det.\n" +
"%% :- ask_query/4 is xxx.\n" +
":- write_term/2 is det.\n" +
":- write_term/3 is det.\n" +
":- write_canonical/1 is det.\n" +
":- write_canonical/2 is det.\n" +
":- display/1 is det.\n" +
":- print/1 is det.\n" +
":- print/2 is det.\n" +
":- goal_source_info/3 is det.\n" +
":- print_message/2 is det.\n" +
":- print_message_lines/3 is det.\n" +
":- write/1 is det.\n" +
":- write/2 is det.\n" +
":- writeq/1 is det.\n" +
":- writeq/2 is det.\n" +
":- listing/0 is det.\n" +
":- listing/1 is det.\n" +
":- portray_clause/1 is det.\n" +
":- portray_clause/2 is det.\n" +
"%% :- phrase/2 is xxx.\n" +
"%% :- phrase/3 is xxx.\n" +
":- expand_term/2 is det.\n" +
"%% :- current_module/2 is xxx.\n" +
":- set_module/1 is det.\n" +
":- consult/1 is det.\n" +
":- reconsult/1 is det.\n" +
":- compile/1 is det.\n" +
":- []/0 is det.\n" +
":- (.)/2 is det.\n" +
"%% :- source_file/1 is xxx.\n" +
"%% :- source_file/2 is xxx.\n" +
"\n" +
":- prolog_load_context(+Key:atom, -Value) is semidet.\n" +
":- prolog_load_context(?(Key):atom, -Value) is nondet.\n" +
"\n" +
":- ensure_loaded/1 is det.\n" +
":- use_module/1 is det.\n" +
":- use_module/2 is det.\n" +
":- use_module/3 is det.\n" +
":- load_files/1 is det.\n" +
":- load_files/2 is det.\n" +
":- save_modules/2 is det.\n" +
":- save_predicates/2 is det.\n" +
":- save_files/2 is det.\n" +
"%% :- on_exception/3 is xxx.\n" +
":- raise_exception/1 is throwing.\n" +
"%% :- catch/3 is xxx.\n" +
":- throw/1 is throwing.\n" +
":- findall/3 is det.\n" +
":- findall/4 is det.\n" +
":- bagof/3 is nondet.\n" +
":- setof/3 is nondet.\n" +
":- sort/2 is det.\n" +
":- keysort/2 is det.\n" +
":- format/2 is det.\n" +
":- format/3 is det.\n" +
":- load_foreign_resource/1 is det.\n" +
":- unload_foreign_resource/1 is det.\n" +
":- name/2 is det.\n" +
":- atom_chars/2 is det.\n" +
":- number_chars/2 is det.\n" +
":- char_code/2 is det.\n" +
":- atom_codes/2 is det.\n" +
":- number_codes/2 is det.\n" +
":- atom_length/2 is det.\n" +
"\n" +
":- atom_concat(+(Prefix):atom, +(Suffix):atom, -(Atom):atom) is det.\n" +
":- atom_concat(+(Prefix):atom, -(Suffix):atom, +(Atom):atom) is semidet.\n" +
":- atom_concat(-(Prefix):atom, +(Suffix):atom, +(Atom):atom) is semidet.\n" +
":- atom_concat(-(Prefix):atom, -(Suffix):atom, +(Atom):atom) is nondet.\n" +
"\n" +
"%% :- sub_atom/5 is xxx.\n" +
":- copy_term/2 is det.\n" +
":- copy_term/3 is det.\n" +
":- statistics/0 is det.\n" +
":- trimcore/0 is det.\n" +
":- create_mutable/2 is det.\n" +
":- get_mutable/2 is det.\n" +
":- update_mutable/2 is det.\n" +
":- garbage_collect/0 is det.\n" +
":- garbage_collect_atoms/0 is det.\n" +
":- repeat/0 is nondet.\n" +
":- current_atom/1 is nondet.\n" +
":- current_stream/3 is nondet.\n" +
":- once/1 is semidet.\n" +
"%% :- (do)/2 is xxx.\n" +
":- current_module/1 is nondet.\n" +
":- true/0 is det.\n" +
":- fail/0 is failing.\n" +
":- unknown/2 is det.\n" +
":- trace/0 is det.\n" +
":- notrace/0 is det.\n" +
":- debug/0 is det.\n" +
":- nodebug/0 is det.\n" +
":- zip/0 is det.\n" +
":- nozip/0 is det.\n" +
":- (spy)/1 is det.\n" +
":- (spy)/2 is det.\n" +
":- (nospy)/1 is det.\n" +
":- nospyall/0 is det.\n" +
"%% :- execution_state/1 is xxx.\n" +
"%% :- execution_state/2 is xxx.\n" +
":- add_breakpoint/2 is det.\n" +
":- current_breakpoint/5 is nondet.\n" +
":- remove_breakpoints/1 is det.\n" +
":- disable_breakpoints/1 is det.\n" +
":- enable_breakpoints/1 is det.\n" +
":- debugging/0 is det.\n" +
":- leash/1 is det.\n" +
":- break/0 is det.\n" +
":- profile_reset/0 is det.\n" +
":- profile_data/1 is det.\n" +
":- print_profile/0 is det.\n" +
":- print_profile/1 is det.\n" +
":- coverage_data/1 is det.\n" +
":- print_coverage/0 is det.\n" +
":- print_coverage/1 is det.\n" +
"\n" +
"/** Some non-exported bips used from library etc. */\n" +
"\n" +
"%% SPIDER assumes that every unknown predicate from the prolog module\n" +
"%% is det if its name starts with a dollar sign. This is the\n" +
"%% convention we use for almost all C bips.\n" +
"\n" +
"%% Keep sorted\n" +
":- alignments:primitive_type_size/3 is det.\n" +
":- alignments:pointer_alignemt/2 is det.\n" +
":- alignments:endianness/1 is det.\n" +
"\n" +
":- prolog:illarg/3 is det.\n" +
":- prolog:illarg/4 is det.\n" +
":- prolog:must_be/4 is det.\n" +
":- prolog:add_stream_alias/2 is det.\n" +
":- prolog:create_directory/3 is det.\n" +
":- prolog:current_directory/4 is det.\n" +
":- prolog:current_time/1 is det.\n" +
":- prolog:datime/1 is det.\n" +
":- prolog:datime/2 is det.\n" +
":- prolog:delete_file/3 is det.\n" +
":- prolog:disassemble_clause/3 is det.\n" +
":- prolog:disassemble_clause/4 is det.\n" +
":- prolog:disassemble_predicate/2 is det.\n" +
":- prolog:environ/3 is nondet.\n" +
":- prolog:file_property/3 is nondet.\n" +
":- prolog:get_module/3 is det.\n" +
":- prolog:is_process/2 is semidet.\n" +
":- prolog:keyclumped/2 is det.\n" +
":- prolog:mktime/2 is det.\n" +
":- prolog:module_qualified_goal/3 is det.\n" +
":- prolog:parse_functor_spec/4 is det.\n" +
":- prolog:pc_location/4 is det.\n" +
":- prolog:pc_location/5 is det.\n" +
":- prolog:pc_location/6 is det.\n" +
":- prolog:process_create/4 is det.\n" +
":- prolog:process_id/3 is det.\n" +
":- prolog:process_kill/3 is det.\n" +
":- prolog:process_release/2 is det.\n" +
":- prolog:process_self_id/1 is det.\n" +
":- prolog:process_wait/4 is det.\n" +
":- prolog:remove_stream_alias/2 is det.\n" +
":- prolog:rename_file/4 is det.\n" +
":- prolog:set_system_property/2 is det.\n" +
":- prolog:sleep/2 is det.\n" +
":- prolog:socket_select/7 is det.\n" +
":- prolog:subsumes_chk/2 is det.\n" +
":- prolog:term_expansion_loop_internal/5 is det.\n" +
":- prolog:term_variables/2 is det.\n" +
":- prolog:what_blocked_goals/1 is det.\n" +
"% Special case, this C bips is non-det.\n" +
":- prolog:'$current_module'/1 is nondet.\n" +
"%% These are inlined and should not be counted when computing call-number from source code.\n" +
":-(inlined_bip('.'(/(!,0),'.'(/(false,0),'.'(/(otherwise,0),'.'(/(true,0),'.'(/(fail,0),'.'(/('CHOICE IDIOM',1),'.'(/('CUT IDIOM',1),'.'(/(is,2),'.'(/(=,2),'.'(/(atom,1),'.'(/(atomic,1),'.'(/(float,1),'.'(/(integer,1),'.'(/(number,1),'.'(/(var,1),'.'(/(nonvar,1),'.'(/(simple,1),'.'(/(compound,1),'.'(/(callable,1),'.'(/(ground,1),'.'(/(mutable,1),'.'(/(db_reference,1),'.'(/(==,2),'.'(/(\\==,2),'.'(/(@<,2),'.'(/(@>=,2),'.'(/(@>,2),'.'(/(@=<,2),'.'(/(=:=,2),'.'(/(=\\=,2),'.'(/(<,2),'.'(/(>=,2),'.'(/(>,2),'.'(/(=<,2),'.'(/(=..,2),'.'(/(length,2),'.'(/(create_mutable,2),'.'(/(get_mutable,2),'.'(/(update_mutable,2),'.'(/(functor,3),'.'(/(append,3),'.'(/(arg,3),'.'(/(compare,3),[]))))))))))))))))))))))))))))))))))))))))))))).\n" +
"\n" +
"% Other pre-defined predicates. Not auto-imported.\n" +
":-module(alignments,[endianness/1,pointer_alignment/2,primitive_type_size/3]).\n" +
":-module(clpfd,[fd_unify/2]).\n" +
":-module(structs,[calloc/3,free/1,get_atom/3,get_float/3,get_float_32/3,get_functor/2,get_integer/3,get_integer_16/3,get_integer_32/3,get_integer_8/3,get_string/3,get_unsigned/3,get_unsigned_16/3,get_unsigned_32/3,get_unsigned_8/3,put_atom/3,put_float/3,put_float_32/3,put_integer/3,put_integer_16/3,put_integer_32/3,put_integer_8/3,put_string/3,put_unsigned/3,put_unsigned_16/3,put_unsigned_32/3,put_unsigned_8/3]).\n" +
"";

}
