/*
 * Stand-in for the host's serialization library, written for this project from its callers alone.
 * Decodes a value from a data format through DynamicOps and encodes it back. A missing field, a
 * wrong type or a value that a constructor rejects with IllegalArgumentException becomes an error
 * result with a message.
 */
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A value, DynamicOps<T> ops);

    /** A whole number; 1.5 is an error, not 1. */
    Codec<Integer> INT = Codec.<Number>primitive(DynamicOps::getNumber, DynamicOps::createNumber).comapFlatMap(
            n -> n.doubleValue() == n.intValue()
                    ? DataResult.success(n.intValue())
                    : DataResult.error(() -> "Not a whole number: " + n),
            i -> i);
    Codec<Double> DOUBLE = Codec.<Number>primitive(DynamicOps::getNumber, DynamicOps::createNumber)
            .xmap(Number::doubleValue, d -> d);
    Codec<String> STRING = primitive(DynamicOps::getString, DynamicOps::createString);

    /** Reads and writes one kind of value directly through the ops. */
    private static <A> Codec<A> primitive(Reader<A> read, Writer<A> write) {
        return new Codec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return read.read(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A value, DynamicOps<T> ops) {
                return DataResult.success(write.write(ops, value));
            }
        };
    }

    interface Reader<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    interface Writer<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    /** Decodes {@code input}; the entry point for callers. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return decode(ops, input);
        } catch (IllegalArgumentException e) {
            // A constructor that rejects the decoded values.
            return DataResult.error(e::getMessage);
        }
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return encode(value, ops);
    }

    default Codec<List<A>> listOf() {
        var self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<List<A>> decode(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(items -> {
                    DataResult<List<A>> out = DataResult.success(new ArrayList<>(items.size()));
                    for (var item : items)
                        out = out.flatMap(list -> self.decode(ops, item).map(v -> {
                            list.add(v);
                            return list;
                        }));
                    return out;
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> values, DynamicOps<T> ops) {
                DataResult<List<T>> out = DataResult.success(new ArrayList<>(values.size()));
                for (var v : values)
                    out = out.flatMap(list -> self.encode(v, ops).map(t -> {
                        list.add(t);
                        return list;
                    }));
                return out.map(ops::createList);
            }
        };
    }

    /** Converts on the way in, where the conversion can fail, and on the way out. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        var self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(to);
            }

            @Override
            public <T> DataResult<T> encode(S value, DynamicOps<T> ops) {
                return self.encode(from.apply(value), ops);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    /** A field that may be absent: empty when it is, and left out when encoded empty. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        var self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                var v = input.get(name);
                return v == null ? DataResult.success(Optional.empty()) : self.decode(ops, v).map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> into) {
                if (value.isEmpty()) return DataResult.success(into);
                return self.encode(value.get(), ops).map(t -> {
                    into.put(name, t);
                    return into;
                });
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A fallback) {
        return optionalFieldOf(name).flatXmap(o -> DataResult.success(o.orElse(fallback)), Optional::of);
    }

    default MapCodec<A> fieldOf(String name) {
        return optionalFieldOf(name).flatXmap(
                o -> o.isPresent() ? DataResult.success(o.get()) : DataResult.error(() -> "Missing field: " + name),
                Optional::of);
    }

    /**
     * Values of several kinds in one map, told apart by the field {@code typeKey}: {@code type} names
     * a value's kind and {@code codec} gives the fields of a kind, or null for a kind it does not know,
     * which is an error.
     */
    default <V> Codec<V> dispatch(String typeKey, Function<? super V, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends V>> codec) {
        var self = this;
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<V> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    var key = map.get(typeKey);
                    if (key == null) return DataResult.error(() -> "Missing field: " + typeKey);
                    return self.decode(ops, key).flatMap(k -> {
                        var fields = codec.apply(k);
                        return fields == null
                                ? DataResult.error(() -> "Unknown " + typeKey + ": " + k)
                                : (DataResult<V>) fields.decode(ops, map);
                    });
                });
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(V value, DynamicOps<T> ops) {
                A k = type.apply(value);
                var fields = (MapCodec<V>) codec.apply(k);
                if (fields == null) return DataResult.error(() -> "Unknown " + typeKey + ": " + k);
                return self.encode(k, ops).flatMap(t -> {
                    var map = new LinkedHashMap<String, T>();
                    map.put(typeKey, t);
                    return fields.encode(value, ops, map);
                }).map(ops::createMap);
            }
        };
    }
}
