/*  Stand-in for SICStus Prolog: it hands all Prolog work on to SWI-Prolog.

    Started by ../../bin/sicstus as  swipl -q spider.pl Args...  It reads the
    SICStus command line the IDE uses (-i, -Dname=value, --noinfo, --nologo,
    --goal Goal, --spider 'Host':Port,version(Min,Max)[,log]), runs a SICStus
    style toplevel on stdin and, with --spider, connects back to the IDE:
    REQUEST/REPLY lines, TUNNEL streams (debugEvents, user_output, user_error),
    breakpoints and stepping through SWI's tracer hooks, coverage_data/1 and
    profile_data/1 from SWI's coverage and profiler counters.
*/
:- module(spider, []).

:- use_module(library(socket)).
:- use_module(library(readutil)).
:- use_module(library(lists)).
:- use_module(library(apply)).
:- use_module(library(prolog_clause)).
:- use_module(library(prolog_stack)).
:- use_module(library(statistics), []).

% Our own break_hook clause goes before the one of library(prolog_breakpoints).
:- multifile prolog:break_hook/7.
prolog:break_hook(Clause, PC, _Frame, _Choice, _Goal, true, _Action) :-
	spider:note_breakpoint_hit(Clause, PC),
	fail.
:- use_module(library(prolog_breakpoints)).

:- set_prolog_flag(generate_debug_info, false).

:- dynamic connection/2, input_pipe/1, tunnel/2, line_bp/4, spy_bp/2, suspended/1,
	running_goal/0, logging/0.
:- thread_local hit/2.

:- initialization(main, main).

		 /*******************************
		 *          COMMAND LINE        *
		 *******************************/

main :-
	current_prolog_flag(argv, Argv),
	options(Argv, Opts),
	library_dir(LibDir),
	(   getenv('SP_LIBRARY_DIR', _) -> true ; setenv('SP_LIBRARY_DIR', LibDir) ),
	asserta(user:file_search_path(library, LibDir)),
	set_prolog_flag(user:double_quotes, codes),
	set_stream(user_input, encoding(utf8)),
	'$cov_start',
	(   memberchk(spider(Spec), Opts) -> connect(Spec) ; true ),
	(   memberchk(nologo, Opts) -> true
	;   current_prolog_flag(version_data, swi(Ma, Mi, P, _)),
	    format(user_error, 'SICStus Prolog stand-in (SWI-Prolog ~w.~w.~w)~n', [Ma, Mi, P])
	),
	forall(member(goal(G), Opts), run_directive(G)),
	toplevel,
	halt_spider(0).

options([], []).
options(['--spider', A|T], [spider(A)|Os]) :- !, options(T, Os).
options(['--goal', A|T], [goal(A)|Os]) :- !, options(T, Os).
options(['--nologo'|T], [nologo|Os]) :- !, options(T, Os).
options(['-a'|_], []) :- !.
options([D|T], Os) :-
	atom_concat('-D', NV, D),
	sub_atom(NV, B, _, A, '='), !,
	sub_atom(NV, 0, B, _, N),
	sub_atom(NV, _, A, 0, V),
	setenv(N, V),
	options(T, Os).
options([_|T], Os) :- options(T, Os).		% -i, --noinfo, ...

library_dir(Dir) :-
	source_file(spider:main, File),
	file_directory_name(File, Here),
	atom_concat(Here, '/library', Dir).

run_directive(Text) :-
	catch(( term_to_atom(G, Text),
		(   call(user:G) -> true
		;   print_message(warning, goal_failed(directive, user:G))
		)),
	      E, print_message(error, E)).

halt_spider(Code) :-
	send_terminated,
	halt(Code).

% Also when the user's program calls halt/0,1.
:- at_halt(spider:send_terminated).
send_terminated :-
	(   connection(_, _) -> send_event(terminated) ; true ),
	retractall(connection(_, _)).

		 /*******************************
		 *          CONNECTION          *
		 *******************************/

connect(Spec) :-
	term_to_atom(T, Spec),
	conj_list(T, Parts),
	member(Host0:Port, Parts), !,
	(   Host0 == '' -> Host = localhost ; Host = Host0 ),
	(   memberchk(version(Min, Max), Parts) -> true ; Min = 1, Max = 5 ),
	(   memberchk(log, Parts) -> assertz(logging) ; true ),
	tcp_connect(Host:Port, Pair, []),
	stream_pair(Pair, In, Out),
	set_stream(In, encoding(utf8)),
	set_stream(Out, encoding(utf8)),
	assertz(connection(In, Out)),
	tunnel_streams,
	input_streams,
	format(string(Started), 'started ~w ~w', [Min, Max]),
	send_event(Started),
	send_directory,
	thread_create(reader(In), _, [alias(spider_reader), detached(true)]).

conj_list((A,B), L) :- !, conj_list(A, L1), conj_list(B, L2), append(L1, L2, L).
conj_list(A, [A]).

% user_output and user_error become TUNNEL streams of the same name.
tunnel_streams :-
	tunnel_stream(user_output, O),
	tunnel_stream(user_error, E),
	set_stream(O, alias(user_output)),
	set_stream(E, alias(user_error)),
	set_output(O).

tunnel_stream(Name, S) :-
	open_prolog_stream(spider, write, S, []),
	set_stream(S, buffer(line)),
	assertz(tunnel(S, Name)).

:- public stream_write/2, stream_close/1.
stream_write(S, String) :-
	tunnel(S, Name), !,
	send_tunnel(Name, String).
stream_write(_, _).
stream_close(_).

set_thread_streams :-
	(   tunnel(O, user_output), tunnel(E, user_error)
	->  set_stream(O, alias(user_output)),
	    set_stream(E, alias(user_error)),
	    set_output(O)
	;   true
	).

% One line: TUNNEL APPEND <stream> <data>, data encoded as MessageDispatcher decodes it.
send_tunnel(_, "") :- !.
send_tunnel(Name, Data) :-
	connection(_, Out), !,
	encode(Data, Enc),
	with_mutex(spider_out,
		   ( format(Out, 'TUNNEL APPEND ~w ~s~n', [Name, Enc]),
		     flush_output(Out))).
send_tunnel(_, _).

encode(Data, Enc) :-
	string_codes(Data, Cs),
	foldl(enc, Cs, Enc, []).

enc(1, [1,1|T], T) :- !.
enc(0, [1,2|T], T) :- !.
enc(13, [1,3|T], T) :- !.
enc(10, [0|T], T) :- !.
enc(C, [C|T], T).

decode([], []).
decode([0|T], [10|D]) :- !, decode(T, D).
decode([1,1|T], [1|D]) :- !, decode(T, D).
decode([1,2|T], [0|D]) :- !, decode(T, D).
decode([1,3|T], [13|D]) :- !, decode(T, D).
decode([C|T], [C|D]) :- decode(T, D).

% An event is one line on the debugEvents tunnel.
send_event(Event) :-
	(   string(Event) -> S = Event ; format(string(S), '~w', [Event]) ),
	(   logging -> format(user_error, '[spider] -> ~s~n', [S]) ; true ),
	string_concat(S, "\n", Line),
	send_tunnel(debugEvents, Line).

reply(Tag, Text) :-
	format(string(S), 'REPLY ~w ~w', [Tag, Text]),
	send_event(S).

send_directory :-
	working_directory(D, D),
	format(string(S), 'STATUS directory ~q .', [D]),
	send_event(S).

		 /*******************************
		 *         REQUESTS IN          *
		 *******************************/

reader(In) :-
	set_thread_streams,
	reader_loop(In).

reader_loop(In) :-
	catch(read_line_to_codes(In, Cs), _, Cs = end_of_file),	% codes keep NUL
	(   Cs == end_of_file
	->  (   retract(connection(_, _))	% else the IDE has disconnected
	    ->  exit_main(0)
	    ;   true
	    )
	;   string_codes(L, Cs),
	    (   logging -> format(user_error, '[spider] <- ~s~n', [L]) ; true ),
	    catch(request(L), E, print_message(error, E)),
	    reader_loop(In)
	).

request(L) :-
	split_string_first(L, "REQUEST ", Rest), !,
	sub_string(Rest, B, _, A, " "), !,
	sub_string(Rest, 0, B, _, Tag),
	sub_string(Rest, _, A, 0, Text),
	command(Tag, Text).
request(L) :-
	split_string_first(L, "TUNNEL ", Rest), !,
	string_codes(Rest, Cs), decode(Cs, Ds), string_codes(D, Ds),
	tunnel_in(D).
request(_).

split_string_first(S, Prefix, Rest) :-
	string_concat(Prefix, Rest, S).

% Console input arrives on stdin (local process) or as TUNNEL lines (remote
% attach); both go into the pipe that the toplevel reads as user_input.
tunnel_in(D) :-
	split_string_first(D, "APPEND user_input ", Data), !,
	input_pipe(W),
	with_mutex(spider_in, ( write(W, Data), flush_output(W) )).
tunnel_in(D) :-
	split_string_first(D, "CLOSE user_input", _), !,
	input_pipe(W),
	with_mutex(spider_in, close(W)).
tunnel_in(_).

input_streams :-
	current_input(Stdin),
	pipe(R, W),
	set_stream(R, encoding(utf8)),
	set_stream(W, encoding(utf8)),
	assertz(input_pipe(W)),
	thread_create(copy_stdin(Stdin, W), _, [alias(spider_stdin), detached(true)]),
	set_stream(R, alias(user_input)),
	set_input(R).

copy_stdin(In, W) :-
	catch(( peek_code(In, C), C \== -1 -> read_pending_codes(In, Codes, []) ; Codes = [] ),
	      _, Codes = []),
	(   Codes == []
	->  with_mutex(spider_in, catch(close(W), _, true))
	;   with_mutex(spider_in, catch(( format(W, '~s', [Codes]), flush_output(W) ), _, true)),
	    copy_stdin(In, W)
	).

command(Tag, Text) :-
	split_string_first(Text, "DO ", Goal), !,
	(   suspended(Thread)		% in order with the stepping commands
	->  thread_send_message(Thread, cmd(Tag, do(Goal)))
	;   thread_signal(main, spider:do_request(Tag, Goal))
	).
command(Tag, Text) :-
	debugger_command(Text, Cmd), !,
	(   suspended(Thread)
	->  thread_send_message(Thread, cmd(Tag, Cmd))
	;   not_suspended(Tag, Cmd)
	).
command(Tag, Text) :-
	split_string_first(Text, "exit ", CodeText), !,
	reply(Tag, ok),
	(   catch(term_string(Code, CodeText), _, fail), integer(Code) -> true ; Code = 0 ),
	exit_main(Code).
command(Tag, "disconnect") :- !,
	reply(Tag, ok),
	retract(connection(In, Out)),
	close(Out, [force(true)]), close(In, [force(true)]),
	(   suspended(Thread) -> thread_send_message(Thread, cmd(none, resume)) ; true ).
command(Tag, _) :-
	reply(Tag, 'UNKNOWN COMMAND').

% A thread stopped in the debugger halts the process itself.
exit_main(Code) :-
	(   suspended(Thread)
	->  thread_send_message(Thread, cmd(none, exit(Code)))
	;   halt_spider(Code)
	).

debugger_command("stack", stack).
debugger_command("backtrace", backtrace).
debugger_command("resume", resume).
debugger_command("suspend", suspend).
debugger_command("step into", into).
debugger_command("step over", over).
debugger_command("step return", return).
debugger_command(Text, native_stack) :- split_string_first(Text, "native_stack", _).

not_suspended(Tag, suspend) :- !,
	reply(Tag, ok),
	(   running_goal -> thread_signal(main, spider:interrupt) ; true ).
not_suspended(Tag, native_stack) :- !,
	thread_signal(main, spider:native_stack(Tag)).
not_suspended(Tag, backtrace) :- !,
	thread_signal(main, spider:native_stack(-)),
	reply(Tag, ok).
not_suspended(Tag, stack) :- !,
	reply(Tag, '').
not_suspended(Tag, _) :-
	reply(Tag, ok).

% Backtrace and native stack on the console, the top frame first.
print_frames(Frames) :-
	reverse(Frames, TopFirst),
	forall(nth1(I, TopFirst, Text),
	       (   term_string(frame(Port, Goal, File, Line, _), Text),
		   (   File == [] -> At = '' ; format(atom(At), ' at ~w:~w', [File, Line]) ),
		   format(user_error, '#~w ~w: ~q~w~n', [I, Port, Goal, At])
	       )).

% With the user's code on the stack the debugger stops at its next port; with
% none (a loop of built-ins) it stops here, with an empty stack.
interrupt :-
	prolog_current_frame(F),
	(   prolog_frame_attribute(F, parent, P),
	    frames(P, none, [_|_])
	->  trace
	;   suspend(call, F, _)
	).

native_stack(Tag) :-
	prolog_current_frame(F),
	prolog_frame_attribute(F, parent, P),
	frames(P, none, Frames),
	print_frames(Frames),
	(   Tag == (-)
	->  true
	;   atomic_list_concat(Frames, '#', Text),
	    reply(Tag, Text)
	).

		 /*******************************
		 *         DO REQUESTS          *
		 *******************************/

% DO goals run in the main thread, where the user's goals run and SWI keeps
% their coverage and profile counts.
do_request(Tag, Text) :-
	catch(do(Tag, Text), E, (error_text(E, Msg), reply(Tag, Msg))).

error_text(E, S) :-
	format(string(S0), 'error ~q', [E]),
	split_string(S0, "\n", "", Parts),
	atomic_list_concat(Parts, ' ', S).

do(Tag, Text) :-
	term_string(Goal, Text, [variable_names(Bindings), module(user)]),
	(   catch(user:Goal, E, (print_message(error, E), fail))
	->  (   memberchk('Reply'=R, Bindings), nonvar(R)
	    ->  format(string(Reply), '~w', [R])
	    ;   Reply = yes
	    )
	;   Reply = no
	),
	flush_output(user_output),
	reply(Tag, Reply).

user:ide_do(Command, _Reply, _) :-
	ide_do(Command).
user:ide_do(Command) :-
	ide_do(Command).

ide_do(trap_errors_on).
ide_do(add_breakpoint(Opts, Reply)) :-
	add_breakpoint(Opts, Reply).
ide_do(remove_breakpoint(Opts, ok)) :-
	memberchk(id(Id), Opts),
	forall(retract(line_bp(Id, _, _, SwiId)),
	       ( SwiId == none -> true ; catch(delete_breakpoint(SwiId), _, true) )),
	forall(retract(spy_bp(Id, Pred)),
	       ( spy_bp(_, Pred) -> true ; catch(nospy(Pred), _, true) )).

debug_if_needed :-
	(   running_goal,
	    ( line_bp(_, _, _, SwiId), SwiId \== none ; spy_bp(_, _) )
	->  debug
	;   true
	).

add_breakpoint(Opts, Reply) :-
	memberchk(id(Id), Opts),
	(   memberchk(line(Line), Opts), memberchk(file(File), Opts)
	->  install_line_bp(Id, File, Line, State)
	;   memberchk(test(Tests), Opts), memberchk(pred(M:N/A), Tests)
	->  functor(H, N, A),
	    assertz(spy_bp(Id, M:H)),
	    (   catch(spy(M:N/A), _, fail) -> State = acked ; State = noacked )
	;   State = noacked
	),
	bid(Id, State, Reply),
	debug_if_needed.

bid(Id, State, Reply) :-
	(   State == acked -> S = ' ACKED'
	;   State == noacked -> S = ' NOACKED'
	;   S = ''
	),
	format(atom(Reply), 'BID ~w ~q debugger~w', [Id, Id, S]).

% A line breakpoint on a file that is not loaded yet waits for the file.
install_line_bp(Id, File, Line, State) :-
	retractall(line_bp(Id, _, _, _)),
	(   source_file(File)
	->  (   line_offset(File, Line, Char),
		catch(set_breakpoint(File, Line, Char, SwiId), _, fail)
	    ->  State = acked
	    ;   SwiId = none, State = noacked
	    )
	;   SwiId = none, State = unknown
	),
	assertz(line_bp(Id, File, Line, SwiId)).

% SWI's set_breakpoint/4 wants the character offset of the line.
line_offset(File, Line, Char) :-
	setup_call_cleanup(open(File, read, S),
			   ( skip_lines(S, Line), character_count(S, Char) ),
			   close(S)).

skip_lines(_, 1) :- !.
skip_lines(S, N) :-
	skip(S, 0'\n),
	N1 is N - 1,
	skip_lines(S, N1).

% Breakpoints are set again on the new clauses whenever a file is (re)loaded.
:- multifile user:message_hook/3.
user:message_hook(load_file(done(_, file(_, File), _, _, _, _)), _, _) :-
	connection(_, _),
	\+ library_file(File),
	forall(line_bp(Id, File, Line, _), install_line_bp(Id, File, Line, _)),
	forall(( spy_bp(_, M:H), functor(H, N, A) ), catch(spy(M:N/A), _, true)),
	toplevel_event([loaded, File]),
	fail.

% TOPLEVELEVENT ITEMS k%v... on the toplevelEvents tunnel, which the IDE decodes
% twice; in each field \\ stands for a backslash and \x25\ for '%'.
toplevel_event(Items) :-
	maplist(item_text, Items, Texts),
	atomic_list_concat(Texts, '%', Fields),
	atom_concat('TOPLEVELEVENT ITEMS ', Fields, Line1),
	encode(Line1, Enc),
	string_codes(Line, Enc),
	string_concat(Line, "\n", Data),
	send_tunnel(toplevelEvents, Data).

item_text(Item, Text) :-
	atom_codes(Item, Cs),
	foldl(item_code, Cs, Qs, []),
	atom_codes(Text, Qs).

item_code(0'\\, [0'\\, 0'\\|T], T) :- !.
item_code(0'%, Q, T) :- !, atom_codes('\\x25\\', C), append(C, T, Q).
item_code(C, [C|T], T).


note_breakpoint_hit(Clause, PC) :-
	prolog_breakpoints:known_breakpoint(Clause, PC, _, SwiId),
	line_bp(Id, _, Line, SwiId), !,
	retractall(hit(_, _)),
	assertz(hit(Id, Line)).

prolog:'$unix_cd'(Old, New) :-
	working_directory(Old, New),
	send_directory.

prolog:format_event(Format, Args) :-
	format(string(S), Format, Args),
	send_event(S).

		 /*******************************
		 *           TOPLEVEL           *
		 *******************************/

toplevel :-
	prompt(_, ''),
	repeat,
	flush_output(user_error),
	format(user_output, '| ?- ', []),
	flush_output(user_output),
	catch(read_term(user_input, Query, [variable_names(Bindings)]), E,
	      ( print_message(error, E), skip_rest, fail )),
	(   Query == end_of_file
	->  !, nl(user_output)
	;   skip_rest,
	    catch(query(Query, Bindings), E2, report(E2)),
	    fail
	).

% The rest of the query's line, if blank, is not input for the answer prompt.
skip_rest :-
	peek_char(user_input, C),
	(   C == '\n' -> get_char(user_input, _)
	;   memberchk(C, [' ', '\t', '\r']) -> get_char(user_input, _), skip_rest
	;   true
	).

report('$aborted') :- !,
	format(user_error, '% Execution aborted~n', []).
report(E) :-
	print_message(error, E).

query((:- G), _) :- !,
	(   run_goal(once(user:G), _) -> true
	;   print_message(warning, goal_failed(directive, user:G))
	).
query(G, Bindings) :-
	(   run_goal(user:G, Det),
	    answer(Bindings, Det)
	->  format(user_output, 'yes~n', [])
	;   format(user_output, 'no~n', [])
	).

% Runs the user's goal with the profiler on, and in debug mode while breakpoints
% are set (SWI's breakpoints need it); Det tells whether it left no choice points.
run_goal(G, Det) :-
	setup_call_cleanup(( assertz(running_goal), profiler(_, cputime), debug_if_needed ),
			   call_cleanup(G, Det = true),
			   ( profiler(_, false), retractall(running_goal), notrace, nodebug )).

answer([], _) :- !.
answer(Bindings, Det) :-
	print_bindings(Bindings),
	(   Det == true
	->  nl(user_output)
	;   format(user_output, ' ? ', []),
	    flush_output(user_output),
	    read_line_to_string(user_input, L),
	    \+ sub_string(L, 0, _, _, ";")
	).

print_bindings([N=V]) :- !,
	format(user_output, '~w = ~W', [N, V, [quoted(true), portray(true), max_depth(20)]]).
print_bindings([N=V|T]) :-
	format(user_output, '~w = ~W,~n', [N, V, [quoted(true), portray(true), max_depth(20)]]),
	print_bindings(T).

		 /*******************************
		 *           DEBUGGER           *
		 *******************************/

:- multifile user:prolog_trace_interception/4.
user:prolog_trace_interception(Port, Frame, Choice, Action) :-
	connection(_, _),
	profiler(Profiling, false),	% the debugger's own work is not the user's profile
	intercept(Port, Frame, Choice, Action),
	profiler(_, Profiling).

% The thread stops at the ports of the user's own predicates, and at the call of
% a line breakpoint's goal even if that is a built-in, and waits there for the
% IDE's commands; other ports (library, built-ins, cut ports) are passed.
intercept(Port0, Frame, Choice, Action) :-
	(   user_frame(Frame) ; Port0 == call, hit(_, _) ),
	port(Port0, Frame, Choice, Port), !,
	suspend(Port, Frame, Action).
intercept(_, _, _, continue).

suspend(Port, Frame, Action) :-
	thread_self(Me),
	assertz(suspended(Me)),
	send_event('DEBUGGEREVENT suspend'),
	(   retract(hit(Id, Line))
	->  Line0 is Line - 1,
	    format(string(S), 'suspended breakpoint ~w ~w', [Id, Line0]),
	    send_event(S)
	;   true
	),
	wait_command(Port, Frame, Action, Resumed),
	retractall(suspended(Me)),
	send_event(Resumed).

wait_command(Port, Frame, Action, Resumed) :-
	thread_get_message(cmd(Tag, Cmd)),
	(   Cmd = exit(Code)
	->  halt_spider(Code)
	;   Cmd = do(Goal)
	->  do_request(Tag, Goal),
	    wait_command(Port, Frame, Action, Resumed)
	;   command_action(Cmd, Port, Action, Resumed)
	->  reply(Tag, ok)
	;   memberchk(Cmd, [stack, native_stack])
	->  frames(Frame, Port, Frames),
	    (   Cmd == native_stack	% the Toplevel view's command ignores the reply
	    ->  print_frames(Frames)
	    ;   true
	    ),
	    atomic_list_concat(Frames, '#', Text),
	    reply(Tag, Text),
	    wait_command(Port, Frame, Action, Resumed)
	;   Cmd == backtrace
	->  frames(Frame, Port, Frames),
	    print_frames(Frames),
	    reply(Tag, ok),
	    wait_command(Port, Frame, Action, Resumed)
	;   reply(Tag, ok),
	    wait_command(Port, Frame, Action, Resumed)
	).

% Into stops at the next port: after a spy point SWI is in debug mode, not tracing.
command_action(into, _, continue, 'resumed step') :-
	trace.
command_action(over, Port, Action, 'resumed step') :-
	(   memberchk(Port, [call, redo]) -> Action = skip ; Action = continue ).
command_action(return, _, up, 'resumed step').
command_action(resume, _, continue, 'DEBUGGEREVENT resume') :-
	prolog_skip_level(_, very_deep),
	notrace.

% Frames of the user's program: not hidden, not the stand-in's, not library code.
user_frame(Frame) :-
	prolog_frame_attribute(Frame, hidden, false),
	frame_predicate(Frame, M, H),
	M \== spider,
	\+ predicate_property(M:H, imported_from(_)),
	\+ predicate_property(M:H, built_in),
	\+ ( predicate_property(M:H, file(F)), library_file(F) ).

% The module and a most general head of the frame's predicate: SWI leaves the
% module out of the predicate_indicator attribute; the clause, or else the goal,
% has it.
frame_predicate(Frame, M, H) :-
	(   prolog_frame_attribute(Frame, clause, Cl),
	    clause_property(Cl, predicate(M:N/A))
	->  true
	;   prolog_frame_attribute(Frame, goal, Goal),
	    (   Goal = M:G -> true ; M = user, G = Goal ),
	    functor(G, N, A)
	),
	functor(H, N, A).

port(call, _, _, call).
port(redo(_), _, _, redo).
port(fail, _, _, fail).
port(exception(_), _, _, exception).
port(exit, Frame, Choice, Port) :- !,
	(   nondet_exit(Frame, Choice) -> Port = exit_nondet ; Port = exit_det ).

% A choice point of Frame or of a goal below it, other than those the debugger
% itself leaves, makes the exit nondeterministic.
nondet_exit(Frame, Choice) :-
	prolog_choice_attribute(Choice, frame, CF),
	frame_or_ancestor(CF, Frame),
	(   prolog_choice_attribute(Choice, type, debug)
	->  prolog_choice_attribute(Choice, parent, Older),
	    nondet_exit(Frame, Older)
	;   true
	).

frame_or_ancestor(F, F) :- !.
frame_or_ancestor(F, A) :-
	prolog_frame_attribute(F, parent, P),
	frame_or_ancestor(P, A).

% The reply to "stack": frame(Port, Goal, File, Line, ['Name'=Value,...]) texts,
% bottom frame first.
frames(Frame, Port, Texts) :-
	frame_chain(Frame, none, Port, Top2Bottom),
	reverse(Top2Bottom, Texts).

% Child is the frame called from Frame (none for the top frame).  A top frame
% that the user's code called (a line breakpoint's built-in goal) is shown too.
frame_chain(Frame, Child, Port, Texts) :-
	(   prolog_frame_attribute(Frame, parent, Parent) -> true ; Parent = none ),
	(   ( user_frame(Frame) ; Child == none, Parent \== none, user_frame(Parent) )
	->  frame_text(Frame, Parent, Child, Port, Text),
	    Texts = [Text|Rest]
	;   Texts = Rest
	),
	(   Parent == none -> Rest = []
	;   frame_chain(Parent, Frame, call, Rest)
	).

frame_text(Frame, Parent, Child, Port, Text) :-
	prolog_frame_attribute(Frame, goal, Goal0),
	strip_user(Goal0, Goal),
	frame_location(Frame, Parent, Child, File, Line),
	frame_variables(Frame, Parent, Child, Port, Vars),
	format(string(Text), '~@',
	       [ write_term(frame(Port, Goal, File, Line, Vars),
			    [ quoted(true), portray_goal(spider:portray_hash),
			      spacing(next_argument) ]) ]).

strip_user(user:G, G) :- !.
strip_user(G, G).

% The top frame is at the goal that its parent's clause calls; a frame below it
% is at the goal that its own clause calls (Child).
frame_location(Frame, Parent, none, File, Line) :- !,
	(   Parent \== none,
	    user_frame(Parent),
	    subgoal_line(Parent, Frame, File, Line)
	->  true
	;   own_line(Frame, File, Line)
	).
frame_location(Frame, _, Child, File, Line) :-
	(   subgoal_line(Frame, Child, File, Line)
	->  true
	;   own_line(Frame, File, Line)
	).

subgoal_line(Frame, Child, File, Line) :-
	prolog_frame_attribute(Child, pc, PC),
	prolog_frame_attribute(Frame, clause, Clause),
	catch(prolog_stack:subgoal_position(Clause, PC, File, CharA, _), _, fail),
	integer(CharA),
	prolog_stack:lineno(File, CharA, Line).

own_line(Frame, File, Line) :-
	prolog_frame_attribute(Frame, clause, Clause),
	clause_property(Clause, file(File)),
	clause_property(Clause, line_count(Line)), !.
own_line(Frame, File, Line) :-
	frame_predicate(Frame, M, H),
	predicate_property(M:H, file(File)),
	predicate_property(M:H, line_count(Line)), !.
own_line(_, [], 0).

% The variables of the clause that the frame runs.  The top frame at its call
% port has not chosen a clause yet: it shows those of the clause it is called from.
frame_variables(Frame, Parent, Child, Port, Vars) :-
	(   ( Child \== none ; Port \== call ),
	    prolog_frame_attribute(Frame, clause, Clause)
	->  F = Frame
	;   Parent \== none,
	    user_frame(Parent),
	    prolog_frame_attribute(Parent, clause, Clause)
	->  F = Parent
	), !,
	(   catch(clause_info(Clause, _, _, VarNames), _, fail)
	->  functor(VarNames, _, N),
	    findall(Name=Value,
		    ( between(1, N, I),
		      arg(I, VarNames, Name),
		      Name \== '_',
		      prolog_frame_attribute(F, argument(I), Value)
		    ), Vars)
	;   Vars = []
	).
frame_variables(_, _, _, _, []).

% '#' separates frames in the reply, so it is written as \x23\ inside quotes.
:- public portray_hash/2.
portray_hash(A, _) :-
	atom(A),
	sub_atom(A, _, _, _, '#'),
	atom_codes(A, Cs),
	foldl(quote_code, Cs, Q, []),
	format('\'~s\'', [Q]).

quote_code(0'#, Q, T) :- !, atom_codes('\\x23\\', C), append(C, T, Q).
quote_code(0'', [0'\\, 0''|T], T) :- !.
quote_code(0'\\, [0'\\, 0'\\|T], T) :- !.
quote_code(10, [0'\\, 0'n|T], T) :- !.
quote_code(C, [C|T], T).

		 /*******************************
		 *     COVERAGE AND PROFILE     *
		 *******************************/

% coverage_data/1 and profile_data/1 are built-ins of SICStus, so they go to module system.
system:coverage_data(Data) :-
	spider:coverage_data(Data).
system:profile_data(Data) :-
	spider:profile_data(Data).
:- '$set_predicate_attribute'(system:coverage_data(_), system, true).
:- '$set_predicate_attribute'(system:profile_data(_), system, true).

% The IDE's goals list the loaded files with prolog:source_file/1: only the user's.
:- redefine_system_predicate(prolog:source_file(_)).
prolog:source_file(F) :-
	system:source_file(F),
	\+ spider:library_file(F).

% counter(File, M:N/A, ClauseNo, Line)-Count for every clause of the user's files,
% with Count 0 for a clause that never ran.
coverage_data(Data) :-
	findall(counter(File, M:N/A, No, Line)-Count,
		( source_file(M:H, File),
		  nth_clause(M:H, No, Cl),
		  user_clause(Cl, M, N, A, File, Line),
		  ( '$cov_data'(clause(Cl), Count, _) -> true ; Count = 0 )
		), Data).

user_clause(Cl, M, N, A, File, Line) :-
	clause_property(Cl, file(File)),
	\+ library_file(File),
	clause_property(Cl, line_count(Line)),
	clause_property(Cl, predicate(PI)),
	(   PI = M:N/A -> true ; PI = N/A, M = user ).

% M:N/A-counter(Callees, Instructions, ChoicePoints, Calls) for the user's predicates;
% SWI's profiler ticks stand for instructions and its redos for choice points, less
% the redos that it counts for the debugger's callbacks from C.
profile_data(Data) :-
	findall((M:N/A)-counter(Callees, Ticks, Redo, Calls),
		( user_predicate(M:H),
		  catch(statistics:profile_procedure_data(M:H, Node), _, fail),
		  functor(H, N, A),
		  Ticks is Node.ticks_self + Node.ticks_siblings,
		  aggregate_all(sum(R), member(node(system:'$c_call_prolog'/0, _, _, _, _, R, _), Node.callees), CR),
		  Redo is Node.redo - CR,
		  det_count(Node.call, Redo, Calls),
		  findall((CM:CN/CA)-CC,
			  ( member(node(CM:CN/CA, _, _, _, CCalls, CRedos, _), Node.callees),
			    functor(CH, CN, CA),
			    user_predicate(CM:CH),
			    det_count(CCalls, CRedos, CC)
			  ), Callees)
		), Data).

det_count(N, 0, det(N)) :- !.
det_count(N, _, nondet(N)).

user_predicate(M:H) :-
	current_predicate(_, M:H),
	M \== spider,
	\+ predicate_property(M:H, imported_from(_)),
	predicate_property(M:H, file(F)),
	\+ library_file(F).

% Files of SWI-Prolog and of this stand-in are not the user's program.
library_file(F) :-
	current_prolog_flag(home, Home),
	sub_atom(F, 0, _, _, Home), !.
library_file(F) :-
	source_file(spider:main, F).
