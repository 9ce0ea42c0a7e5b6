// Stand-in for Brigadier (Mojang's command library): how one argument token is read.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {

    T parse(String token) throws CommandSyntaxException;
}
