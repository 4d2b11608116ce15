package com.altatix.livewire.read

/** The products that stores are known by, with their logos. */
enum class Product(val label: String, val logo: String) {
    /**
     * named matches the label or the enum name, so "postgresql" and "POSTGRES" both give this
     * entry.
     */
    POSTGRES("PostgreSQL", "postgresql"),
    MYSQL("MySQL", "mysql"),
    MARIADB("MariaDB", "mariadb"),
    MONGODB("MongoDB", "mongodb"),
    REDIS("Redis", "redis"),
    VALKEY("Valkey", "valkey"),
    MEMCACHED("Memcached", "memcached"),
    RABBITMQ("RabbitMQ", "rabbitmq"),
    KAFKA("Kafka", "apachekafka"),
    NATS("NATS", "natsdotio"),
    MINIO("MinIO", "minio"),
    ELASTICSEARCH("Elasticsearch", "elasticsearch"),
    /**
     * The semicolon ends the entries before the companion object.
     */
    ;

    companion object {
        /** The product called [name], by its label or id, in any case; null for one not known. */
        fun named(name: String?): Product? =
            entries.firstOrNull { it.label.equals(name, ignoreCase = true) || it.name.equals(name, ignoreCase = true) }
    }
}
