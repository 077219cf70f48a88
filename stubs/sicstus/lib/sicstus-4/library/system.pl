/*  Stand-in for SICStus Prolog's library(system): it hands the work on to SWI-Prolog.
    Only environ/2 is here, the one predicate that the IDE's install check calls
    (environ('SP_LIBRARY_DIR', Dir)).  System properties given as -Dname=value and
    SP_LIBRARY_DIR are set as environment variables by ../spider.pl.
*/
:- module(sicstus_system, [environ/2]).

environ(Name, Value) :-
	atom(Name),
	getenv(Name, Value).
