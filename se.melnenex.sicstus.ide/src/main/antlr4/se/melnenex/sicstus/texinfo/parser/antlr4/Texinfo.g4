/*
 * Grammar of the Texinfo subset that SICStus library documentation uses. The parse tree is turned
 * into commands, braces and block structure by Texinfo.java: it expects the rule and token names
 * below, and '{' as token type 3 (keep the order of the lexer rules).
 */
grammar Texinfo;

markup       : ( line eol )* line EOF ;

line         : ( item | line_comment )* ;

line_comment : LINE_COMMENT ;

eol          : EOL ;

item         : text_item
             | command_item
             | brace_item
             ;

text_item    : TEXT
             | QUOTE
             ;

command_item : COMMAND ;

brace_item   : LBRACE ( item | eol )* RBRACE ;

// @c or @comment with the rest of the line and its end, so that a comment line leaves no empty line
LINE_COMMENT : '@c' 'omment'? ( [ \t] ~[\r\n]* )? ( '\r'? '\n' )? ;

EOL          : '\r'? '\n' ;

LBRACE       : '{' ;

RBRACE       : '}' ;

// @name, or @ followed by a single non-letter such as @@, @{, @} or @:
COMMAND      : '@' ( [a-zA-Z] [a-zA-Z0-9]* | ~[a-zA-Z\r\n] ) ;

// single quote characters are tokens of their own, so that `` and '' can be paired
QUOTE        : [`'] ;

TEXT         : ~[@{}\r\n`']+ ;
